package com.brinono.cgate.cbus.app.audio;

import com.brinono.cgate.cbus.app.SALParameterRangeException;
import com.brinono.cgate.cbus.app.lighting.CBusLightingApplication;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.MethodException;

import unnamed.CGTAppMsgFormatter;
import unnamed.CommandResult;
import unnamed.CommandResultList;
import unnamed.SalCommand;
import unnamed.TraceLog;

/** 
 * Class used to implement a CBus application that uses the CBus Audio <br>
 * extended format. <br>
 */
public class CBusAudioApplication extends CBusLightingApplication{

    /**
     * Constructor.
     *
     * @param network the network to which the application belongs.
     * @param id The Application's ID number.
     * @param name The Application's name.
     * @param description The Application's description.
     */
    public CBusAudioApplication(CBusBaseNetwork network,int id,String name,String description){
        super(network,id,name,description);
    }

    /**
     * Get the Application's current level. <br>
     * This implementation returns the network's event level.
     * 
     * @return the Application's current level.
     */
    @Override
    public final int getLevel(){
        // The network's event level, not a level computed from audio state.
        return(network.signature.eventLevel);
    }

    /**
     * Parse the given SAL data and log each decoded audio command.
     *
     * @param sal The raw SAL data.
     * @param sourceAddress The address of the originator of the given sal.
     * @param parts the command results belonging to the given sal.
     *
     * @return false if a command could not be parsed or was not recognised,<br>true otherwise.
     */
    @Override
    public final boolean processResponse(String sal,int sourceAddress,CommandResult[]parts){
        
        String sal_remaining;
        int code,opcode;
        
        sal_remaining=sal;        
        
        CommandResultList list=new CommandResultList(parts);
        
        // Each pass decodes one SAL command and advances sal_remaining past it. Fewer than 4
        // characters left cannot hold a group address, so the tail is dropped silently.
        while(sal_remaining.length() >= 4){ // at least 4 characters, the Groupaddress!
        
            SalCommand sal_command=new SalCommand();
            // A command that will not parse aborts the whole response with false. Commands already
            // decoded in earlier passes stay logged.
            if(!sal_command.parse(sal_remaining)){
                SysEvent.log(4,824,signature,"bad SAL command: "+sal_remaining);
                return false;
            }
        
            sal_remaining=sal_command.getRemainder(); // update for next parse!        
            opcode=sal_command.getOpcode();        // SAL opcode!   
        
            String method=null;
            CGTAppMsgFormatter f=new CGTAppMsgFormatter();        
            boolean recognised=false;
        
            try{
            
                // range checking for within the opcode --->
                // if any of the following commands fail, they do not parse!

                if(opcode == 0x01){ /* POINT_TO_MULTIPOINT - off */
                    recognised=true;
                    method="off";
                    formatGroupAddress(f,sal_command.getData());
                }else if(opcode == 0x79){ /* POINT_TO_MULTIPOINT - on */
                    recognised=true;
                    method="on";
                    formatGroupAddress(f,sal_command.getData());
                    
                }else if(opcode == 0x09){ /* POINT_TO_MULTIPOINT - ramp fade / terminate */
                    recognised=true;
                    method="terminateramp";
                    formatGroupAddress(f,sal_command.getData());
                    
                }else if(opcode == 0x02){ /* POINT_TO_MULTIPOINT - additional commands */
                    int instruction_set_opcode=sal_command.getByte(0);
                    if(instruction_set_opcode == 0xE0){ /* additional commands - zone descriptor request */
                        recognised=true;
                        method="zone_descriptor_request";
                        formatZoneCode(f,sal_command.getData());
                        
                    }else if(instruction_set_opcode == 0xE2){ /* additional commands - zone feed label request */
                        recognised=true;
                        method="zone_feed_label_request";
                        formatZoneCode(f,sal_command.getData());
                        
                    }else if(instruction_set_opcode == 0xE3){ /* additional commands - output device status request */
                        recognised=true;
                        method="output_device_status_request";
                        formatParameter(f,sal_command.getData());
                        
                    }else if(instruction_set_opcode == 0xE5){ /* additional commands - output common control */
                        recognised=true;
                        method="output_common_control";
                        formatParameter(f,sal_command.getData());
                        
                    }else if(instruction_set_opcode == 0xE6){ /* additional commands - output error code */
                        String bytes=sal_command.getData();
                        code=readByteAt(bytes,"ErrorCode",1);
                        
                        AudioZoneFunction au=new AudioZoneFunction(code);
                        // The error fields are added only for multiplexers 0 to 2. Otherwise
                        // recognised stays false, method stays null, and the command falls through
                        // to the unknown-command path below.
                        if(au.multiplexer>=0 && au.multiplexer<=2){
                            f.add("multiplexer",au.multiplexer);
                            f.add("zone",au.zone);
                            f.add("error",au.function);
                            recognised=true;
                            method="output_error_code";
                        }
                        
                    }else if(instruction_set_opcode == 0xE7){ /* additional commands - request feed */
                        recognised=true;
                        method="request_current_feed";
                        formatZoneCode(f,sal_command.getData());
                        
                    }else{ 
                        // Only the low three bits are tested here, so 0xE5 and 0xE6 would also
                        // match mute (5) and the dynamic family (6). The explicit checks above
                        // must stay ahead of this fallback so those two keep their own meaning.
                        if((instruction_set_opcode & 0x07) == 0x05){ /* additional commands - mute control */
                            recognised=true;
                            method="mute";
                            formatMute(f,sal_command.getData());
                        }else if((instruction_set_opcode & 0x07) == 0x06){
                            // The second data byte selects the dynamic-family command. A value not
                            // listed leaves method null, so the whole SAL is reported unknown.
                            switch(sal_command.getByte(1)){ 
                                case 0x00:
                                    recognised=true;
                                    method="dynamic_1";
                                    formatGroupZone(f,sal_command.getData());
                                    break;
                                case 0x02:
                                    recognised=true;
                                    method="next_feed";
                                    formatGroupZone(f,sal_command.getData());                            
                                    break;
                                case 0x05:
                                    recognised=true;
                                    method="previous_feed";
                                    formatGroupZone(f,sal_command.getData());                                
                                    break;                            
                                case 0x11:
                                    recognised=true;
                                    method="next_language";
                                    formatGroupZone(f,sal_command.getData());                                    
                                    break;
                                case 0xFF:
                                    recognised=true;
                                    method="dynamic_2";
                                    formatGroupZone(f,sal_command.getData());
                                    break;
                            }
                        }
                    }
                }else{
                    // Opcodes 0xA0 to 0xBF carry label data, and their low five bits give a
                    // length. For example, 0xA6 gives code 6, which must equal the length of the
                    // data string. If the length does not match, the command is skipped and the
                    // parse still returns true.
                    if((opcode >= 0xA0) && (opcode <= 0xBF)){
                        code=opcode & 0x1F;
                        String bytes=sal_command.getData();
                        if(code != bytes.length()) return true; // skip this parse, no error    
                        int src=sal_command.getByte(1);                    
                        // Bits 1 to 3 of data byte 1 select the label type. Type 2 is a feed
                        // label, with a 3-byte header. Every other type uses the zone label
                        // layout, with a 4-byte header.
                        if(((src >> 1) & 0x07) == 2){
                            formatFeedLabel(f,sal_command.getData());
                        }else{ // all other label types return this format
                            formatZoneLabel(f,sal_command.getData());                        
                        }
                        // label data ends the parse without being logged
                        return true;
                    }  
                }
                             
                // An opcode of 0x02 reaches this point with method still null only when no
                // additional-command branch above matched. It then gets a second chance as a
                // ramp-family command. Opcodes with a rate in bits 3 to 6 also land here. For
                // example, 0x1A & 0x87 is 0x02, which gives a ramp rate of (0x1A & 0x78) >> 3 = 3.
                if((method == null) && ((opcode & 0x87) == 0x02)){                    
                    int ramp_rate,first;
                    
                    first=sal_command.getByte(0);
                    // The same bits are passed on as the ramp rate, the high priority feed, the
                    // current feed gain or the set feed option, depending on the first data byte.
                    ramp_rate=(opcode & 0x78) >> 3;
                    
                    // First data byte values of 0x00 to 0xBF are treated as a plain ramp. 0xC0 to
                    // 0xC2 are high priority, while 0xE8 and 0xE9 are feed commands. Any other
                    // value leaves method null and the command is reported unknown.
                    if((first >= 0x00) && (first <= 0xBF)){ // RAMP
                        recognised=true;
                        method="ramp";
                        formatRamp(f,sal_command.getData(),ramp_rate);
                        
                    }else if((first >= 0xC0) && (first <= 0xC2)){  
                        recognised=true;
                        method="high_priority";
                        formatHighPriority(f,sal_command.getData(),ramp_rate);
                        
                    }else if(first == 0xE8){
                        recognised=true;
                        method="current_feed"; 
                        formatCurrentFeed(f,sal_command.getData(),ramp_rate);
                        
                    }else if(first == 0xE9){
                        recognised=true;
                        method="set_feed";                         
                        formatSetFeed(f,sal_command.getData(),ramp_rate);
                    }
                }
                
                if(method != null){
                    // Log the decoded command and record it in the trace log.
                    String text=f.getText();                    

                    // A space is added only when the formatter produced text, so parameterless
                    // commands log without a trailing space.
                    if(text.length() > 0) text=" " + text;
                    logInfo(method + text + " sourceUnit=" + Integer.toString(sourceAddress) + list.describe());
                    // The trace entry records whether the command was recognised, along with the
                    // formatter's parameters and the per-part results.
                    TraceLog.record(recognised,getLabel(),method,signature,f.getValues(),sourceAddress,list.getResults());
                    
                }else{
                    // The full original SAL is logged rather than just the failing remainder, and
                    // parsing stops with false.
                    SysEvent.log(4,824,signature,"unknown SAL command: "+sal);
                    return false;
                }
           
            }catch(NumberFormatException e){
                SysEvent.log(4,824,signature,"bad SAL response: "+sal);
                return false;
            }catch(SALParameterRangeException e){
                SysEvent.log(4,824,signature,"bad SAL parameter: "+sal+" - "+e.getMessage());
            }catch(Exception e){
                SysEvent.log(4,824,signature,"bad SAL response: "+sal+" - "+e.getMessage());
                return false;
            }
        }

        return true;
    }

    /* ---------------------------------------------------------------------------------------
     *                  HELPER METHODS
     * ---------------------------------------------------------------------------------------
     */
    
    private void formatGroupAddress(CGTAppMsgFormatter f,String s)throws SALParameterRangeException{
        int address=readByteAt(s,"GroupAddress",0);
        AudioGroupAddress g=new AudioGroupAddress(address);
        // Amplifier function addresses are split into multiplexer, zone and function code. All
        // other addresses are shown under the multiplexer marker "Z" with the raw address.
        if(g.type == AudioGroupAddress.AudioGroupType.AMPLIFIER_FUNCTION){
            f.add("multiplexer",g.multiplexer);
            f.add("zone",g.zone);
            f.add("functioncode",g.functionCode);
        }else{
            f.add("multiplexer","Z");
            f.add("function",g.address);
        }
    }

    private void formatRamp(CGTAppMsgFormatter f,String s,int ramp_rate)throws SALParameterRangeException{
        formatGroupAddress(f,s);
        int level=readByteAt(s,"Level",1);
        f.add("level",level);
        f.add("ramprate",ramp_rate);        
    }

    /**
     * This matches formatGroupAddress but leaves out the function code. Commands that address a
     * whole zone use it.
     */
    private void formatGroupZone(CGTAppMsgFormatter f,String s)throws SALParameterRangeException{
        int address=readByteAt(s,"GroupAddress",0);
        AudioGroupAddress g=new AudioGroupAddress(address);
        if(g.type == AudioGroupAddress.AudioGroupType.AMPLIFIER_FUNCTION){
            f.add("multiplexer",g.multiplexer);
            f.add("zone",g.zone);
        }else{
            f.add("multiplexer","Z");
            f.add("function",g.address);
        }        
    }
        
    private void formatZoneCode(CGTAppMsgFormatter f,String s)throws SALParameterRangeException{
        int code=readByteAt(s,"ZoneCode",1);
        AudioZoneFunction au=new AudioZoneFunction(code);
        // Multiplexers 0 to 2 are shown as multiplexer and zone. Any other value is reported as
        // "Z" with the raw code.
        if(au.multiplexer >=0 && au.multiplexer <=2){
            f.add("multiplexer",au.multiplexer);
            f.add("zone",au.zone);
        }else{
            f.add("multiplexer","Z");
            f.add("code",au.code);
        }
    }
    
    private void formatZoneFeed(CGTAppMsgFormatter f,String s)throws SALParameterRangeException{
        int code=readByteAt(s,"ZoneCode",1);
        AudioZoneFunction au=new AudioZoneFunction(code);
        // Outside multiplexers 0 to 2, the raw code is reported as the feed.
        if(au.multiplexer >=0 && au.multiplexer <=2){
            f.add("multiplexer",au.multiplexer);
            f.add("zone",au.zone);
            f.add("feed",au.function);
        }else{
            f.add("multiplexer","Z");
            f.add("feed",au.code);
        }            
    }
    
    private void formatSetFeed(CGTAppMsgFormatter f,String s,int option)throws SALParameterRangeException{
        formatZoneFeed(f,s);
        f.add("option",option);
    }
    
    private void formatCurrentFeed(CGTAppMsgFormatter f,String s,int ramp_gain)throws SALParameterRangeException{
        formatZoneFeed(f,s);
        f.add("gain",ramp_gain);
    }
        
    private void formatMute(CGTAppMsgFormatter f,String s)throws SALParameterRangeException{
        // The mute function is read from data byte 1 before the group zone is decoded from byte 0.
        int mutefunction=readByteAt(s,"MuteFunction",1);
        formatGroupZone(f,s);
        f.add("mutefunction",mutefunction);
    }
    
    private void formatParameter(CGTAppMsgFormatter f,String s)throws SALParameterRangeException{
        int para=readByteAt(s,"Parameter",1);  
        f.add("parameter",para);                
    }
    
    private void formatHighPriority(CGTAppMsgFormatter f,String s,int feed)throws SALParameterRangeException{
        int value=readByteAt(s,"GroupAddress",0);
        // Only the low two bits of byte 0 are kept as the multiplexer. For example, 0xC2 gives 2.
        f.add("multiplexer",value & 0x03);
        value=readByteAt(s,"Level",1);
        f.add("level",value);
        f.add("feed",feed);
    }            
        
    /**
     * Decodes an error code into multiplexer, zone and error. It returns false without adding
     * fields when the multiplexer is outside 0 to 2.
     */
    private boolean formatErrorCode(CGTAppMsgFormatter f,String s)throws SALParameterRangeException{
        int code=readByteAt(s,"ErrorCode",1);
        AudioZoneFunction au=new AudioZoneFunction(code);
        if(au.multiplexer >=0 && au.multiplexer <=2){
            f.add("multiplexer",au.multiplexer);
            f.add("zone",au.zone);
            f.add("error",au.function);
            return true;
        }else{
            return false;
        }
    }
    
    private boolean formatZoneLabel(CGTAppMsgFormatter f,String s)throws SALParameterRangeException{
        int tag=readByteAt(s,"Tag",1);
        int options=readByteAt(s,"Options",2);
        // Bits 1 to 2 of the options byte give the label type, and bits 5 to 6 give the variant.
        // For example, 0x24 gives label type 2 and variant 1.
        int labeltype=(options & 0x06) >> 1;
        int variant=(options & 0x60) >> 5;
        int language=readByteAt(s,"Language",3);
        AudioZoneFunction au=new AudioZoneFunction(tag);
        if(au.multiplexer >=0 && au.multiplexer <=2){
            f.add("multiplexer",au.multiplexer);
            f.add("zone",au.zone);
            f.add("tagnumber",au.function);
            f.add("labeltype",labeltype);
            f.add("variant",variant);
            f.add("language",language);
            // The text starts at byte 4, after tag, options and language, and the first 8 hex
            // characters are header. For example, a 20-character string leaves (20 - 8) / 2 = 6
            // text bytes.
            String text=readUtf8(s,"Bytes",4,(s.length()-8)/2);
            f.add("bytes",text);
            return true;
        }else{
            return false;
        }
    }
    
    private boolean formatFeedLabel(CGTAppMsgFormatter f,String s)throws SALParameterRangeException{
        int tag=readByteAt(s,"Tag",1);
        int options=readByteAt(s,"Options",2);
        int variant=(options & 0x60) >> 5;
        AudioZoneFunction au=new AudioZoneFunction(tag);
        if(au.multiplexer >=0 && au.multiplexer <=2){
            f.add("multiplexer",au.multiplexer);
            f.add("zone",au.zone);
            f.add("tagnumber",au.function);
            f.add("options",options);
            f.add("variant",variant);
            // The feed label has no language byte, so the text starts at byte 3. Six header
            // characters are subtracted: a 20-character string leaves 7 text bytes.
            String text=readUtf8(s,"Bytes",3,(s.length()-6)/2);
            f.add("bytes",text);
            return true;
        }else{
            return false;
        }
    }
        
    /* ---------------------------------------------------------------------------------------
     *                  This class defines set of RAW COMMAND METHODS
     * ---------------------------------------------------------------------------------------
     */

    /**
     * Sends an audio <b>on</b> command for the given zone function.
     *
     * @param zonefunction AudioZoneFunction value.
     * @param result CommandResult instance used to hold the result of the command.
     * @exception MethodException thrown if the command fails.
     */
    public final void turnOn(AudioZoneFunction zonefunction,CommandResult result)throws MethodException{
        CBusAudioOnCommand c=new CBusAudioOnCommand(result);
        c.attach(contextFromMessage(result), network);
        // Opcode 0x79 is the one the parser decodes as "on", so sending and receiving stay
        // symmetric.
        c.setCommand(unitAddress,0x79,CBusAudioOnCommand.toHexByte(zonefunction.code));
        try{
            c.send(); // call execute
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }
    }
    
   /**
     * Sends an audio <b>off</b> command for the given zone function.
     *
     * @exception MethodException thrown if the command fails.
     */
    public final void turnOff(AudioZoneFunction zonefunction,CommandResult result)throws MethodException{
        CBusAudioOffCommand c=new CBusAudioOffCommand(result);
        c.attach(contextFromMessage(result), network);
        c.setCommand(unitAddress,0x01,CBusAudioOffCommand.toHexByte(zonefunction.code));
        try{
            c.send(); // call execute
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }

    }
    
    /**
     * Sends an audio <b>ramp</b> command for the given zone function, level and ramp rate.
     *
     * @exception MethodException thrown if the command fails.
     */
    public final void ramp(AudioZoneFunction zonefunction,int level,int ramprate,CommandResult result)throws MethodException{
        CBusAudioRampCommand c=new CBusAudioRampCommand(result);
        c.attach(contextFromMessage(result), network);
        // The ramp rate occupies bits 3 to 6 of the opcode. For example, rate 3 gives 0x02 + 0x18
        // = 0x1A, which the parser decodes back to rate 3. The rate is masked to four bits, so
        // values above 15 wrap around.
        c.setCommand(unitAddress,0x02 + ((ramprate & 0x0F) << 3),CBusAudioRampCommand.toHexByte(zonefunction.code) + CBusAudioRampCommand.toHexByte(level));
        try{
            c.send(); // call execute
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }
    }
    
    /**
     * Sends an audio <b>terminateRamp</b> command for the given zone function.
     *
     * @exception MethodException thrown if the command fails.
     */
    public final void terminateRamp(AudioZoneFunction zonefunction,CommandResult result)throws MethodException{
        CBusAudioTerminateRampCommand c=new CBusAudioTerminateRampCommand(result);
        c.attach(contextFromMessage(result), network);
        c.setCommand(unitAddress,0x09,CBusAudioTerminateRampCommand.toHexByte(zonefunction.code));
        try{
            c.send(); // call execute
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }
    }
  
    /**
     * Sends an audio <b>nextFeed</b> command for the given zone function.
     *
     * @exception MethodException thrown if the command fails.
     */
    public final void nextFeed(AudioZoneFunction zonefunction,CommandResult result)throws MethodException{
        CBusAudioNextFeedCommand c=new CBusAudioNextFeedCommand(result);
        c.attach(contextFromMessage(result), network);
        // The low three bits of the zone code are replaced with 6, which the parser reads as the
        // dynamic family. The second byte 2 selects next feed. For example, code 0x23 is sent as
        // 0x26 followed by 0x02.
        c.setCommand(unitAddress,0x02,CBusAudioNextFeedCommand.toHexByte((zonefunction.code & 0xF8) + 6) + CBusAudioNextFeedCommand.toHexByte(2));
        try{
            c.send(); // call execute
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }
    }
    
    /**
     * Sends an audio <b>previousFeed</b> command for the given zone function.
     *
     * @exception MethodException thrown if the command fails.
     */
    public final void previousFeed(AudioZoneFunction zonefunction,CommandResult result)throws MethodException{
        CBusAudioPreviousFeedCommand c=new CBusAudioPreviousFeedCommand(result);
        c.attach(contextFromMessage(result), network);
        // Built the same way as next feed, but the second byte 5 selects previous feed.
        c.setCommand(unitAddress,0x02,CBusAudioPreviousFeedCommand.toHexByte((zonefunction.code & 0xF8) + 6) + CBusAudioPreviousFeedCommand.toHexByte(5));
        try{
            c.send(); // call execute
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }
    }
    
    /**
     * Sends an audio <b>mute</b> command for the given zone function and option.
     *
     * @exception MethodException thrown if the command fails.
     */
    public final void mute(AudioZoneFunction zonefunction,int option,CommandResult result)throws MethodException{
        CBusAudioMuteCommand c=new CBusAudioMuteCommand(result);
        c.attach(contextFromMessage(result), network);
        // Low bits set to 5 mark a mute command. For example, code 0x23 becomes 0x25, followed by
        // the option byte.
        c.setCommand(unitAddress,0x02,CBusAudioMuteCommand.toHexByte((zonefunction.code & 0xF8) + 5) + CBusAudioMuteCommand.toHexByte(option));
        try{
            c.send(); // call execute
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }        
    }
        
    /**
     * Sends an audio <b>dynamic1</b> command for the given zone function.
     *
     * @exception MethodException thrown if the command fails.
     */
    public final void dynamic1(AudioZoneFunction zonefunction,CommandResult result)throws MethodException{
        CBusAudioDynamic1Command c=new CBusAudioDynamic1Command(result);
        c.attach(contextFromMessage(result), network);
        // Second byte 0 selects dynamic 1 in the parser's switch.
        c.setCommand(unitAddress,0x02,CBusAudioDynamic1Command.toHexByte((zonefunction.code & 0xF8) + 6) + CBusAudioDynamic1Command.toHexByte(0));
        try{
            c.send(); // call execute
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }                
    }
    
    /**
     * Sends an audio <b>dynamic2</b> command for the given zone function.
     *
     * @exception MethodException thrown if the command fails.
     */
    public final void dynamic2(AudioZoneFunction zonefunction,CommandResult result)throws MethodException{
        CBusAudioDynamic2Command c=new CBusAudioDynamic2Command(result);
        c.attach(contextFromMessage(result), network);
        // Second byte 0xFF selects dynamic 2.
        c.setCommand(unitAddress,0x02,CBusAudioDynamic2Command.toHexByte((zonefunction.code & 0xF8) + 6) + CBusAudioDynamic2Command.toHexByte(0xFF));
        try{
            c.send(); // call execute
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }        
    }
    
    /**
     * Sends an audio <b>nextLanguage</b> command for the given zone function.
     *
     * @exception MethodException thrown if the command fails.
     */
    public final void nextLanguage(AudioZoneFunction zonefunction,CommandResult result)throws MethodException{
        CBusAudioNextLanguageCommand c=new CBusAudioNextLanguageCommand(result);
        c.attach(contextFromMessage(result), network);
        // Second byte 0x11 selects next language.
        c.setCommand(unitAddress,0x02,CBusAudioNextLanguageCommand.toHexByte((zonefunction.code & 0xF8) + 6) + CBusAudioNextLanguageCommand.toHexByte(0x11));
        try{
            c.send(); // call execute
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }        
    }
    
    /**
     * Sends an audio <b>high priority</b> command. <br>
     * The first value is limited to the range [0xC0,0xC2].
     *
     * @exception MethodException thrown if the command fails.
     */
    public final void handleLearnCommandRaw(int multiplexer,int zone,int feed,CommandResult result)throws MethodException{
        CBusAudioHighPriorityCommand c=new CBusAudioHighPriorityCommand(result);
        c.attach(contextFromMessage(result), network);
        
        int atdmedia=multiplexer;
        int unicast=zone;

        // The first byte is offset and clamped into 0xC0 to 0xC2 so the parser classifies it as
        // high priority. For example, 1 is sent as 0xC1, while 5 and 0xC7 are sent as 0xC2.
        if(atdmedia < 0xC0) atdmedia=0xC0 + Math.max(atdmedia,0);
        if(atdmedia > 0xC2) atdmedia=0xC2;
        
        // Only three bits of feed fit into the opcode. For example, feed 9 is sent as feed 1,
        // giving opcode 0x0A.
        c.setCommand(unitAddress,0x02 + ((feed & 0x07) << 3),CBusAudioHighPriorityCommand.toHexByte(atdmedia) + CBusAudioHighPriorityCommand.toHexByte(unicast));
        try{
            c.send(); // call execute
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }          
        
    }
    
    /**
     * Sends an audio <b>zone Descriptor Request</b> command for the given zone function.
     *
     * @exception MethodException thrown if the command fails.
     */
    public final void zoneDescriptorRequest(AudioZoneFunction zonefunction,CommandResult result) throws MethodException{
        CBusAudioZoneDescriptorRequestCommand c=new CBusAudioZoneDescriptorRequestCommand(result);
        c.attach(contextFromMessage(result), network);
        // The instruction byte comes first here, unlike on and off. The zone code's low three bits
        // are cleared so only the zone part is sent.
        c.setCommand(unitAddress,0x02,CBusAudioZoneDescriptorRequestCommand.toHexByte(0xE0) + CBusAudioZoneDescriptorRequestCommand.toHexByte(zonefunction.code & 0xF8));
        try{
            c.send();
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }  
    }
    
    /**
     * Sends an audio <b>zone feed Label request</b> command for the given zone function.
     *
     * @exception MethodException thrown if the command fails.
     */
    public final void zoneFeedLabelRequest(AudioZoneFunction zonefunction,CommandResult result) throws MethodException{
        CBusAudioZoneFeedLabelRequestCommand c=new CBusAudioZoneFeedLabelRequestCommand(result);
        c.attach(contextFromMessage(result), network);
        c.setCommand(unitAddress,0x02,CBusAudioZoneFeedLabelRequestCommand.toHexByte(0xE2) + CBusAudioZoneFeedLabelRequestCommand.toHexByte(zonefunction.code & 0xF8));
        try{
            c.send();
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }          
    }  
  
    /**
     * Sends an audio <b>outputDeviceStatusRequest</b> command for the given unit.
     *
     * @exception MethodException thrown if the command fails.
     */
    public final void outputDeviceStatusRequest(int unit,CommandResult result)throws MethodException{
        CBusAudioOutputDeviceStatusRequestCommand c=new CBusAudioOutputDeviceStatusRequestCommand(result);
        c.attach(contextFromMessage(result), network);
        // The unit is sent unchanged after the 0xE3 instruction byte, and the parser reads it back
        // as a plain parameter.
        c.setCommand(unitAddress,0x02,CBusAudioOutputDeviceStatusRequestCommand.toHexByte(0xE3) + CBusAudioOutputDeviceStatusRequestCommand.toHexByte(unit));
        try{
            c.send();
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }            
    }
  
    /**
     * Sends an audio <b>outputCommonControl</b> command for the given unit.
     *
     * @exception MethodException thrown if the command fails.
     */  
    public final void outputCommonControl(int unit,CommandResult result) throws MethodException{
        CBusAudioOutputCommonControlCommand c=new CBusAudioOutputCommonControlCommand(result);
        c.attach(contextFromMessage(result), network);
        c.setCommand(unitAddress,0x02,CBusAudioOutputCommonControlCommand.toHexByte(0xE5) + CBusAudioOutputCommonControlCommand.toHexByte(unit));
        try{
            c.send();
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }          
    }
    
    /**
     * Sends an audio <b>outputErrorCode</b> command for the given zone function.
     *
     * @exception MethodException thrown if the command fails.
     */     
    public final void outputErrorCode(AudioZoneFunction zonefunction,CommandResult result)throws MethodException{
        CBusAudioOutputErrorCodeCommand c=new CBusAudioOutputErrorCodeCommand(result);
        c.attach(contextFromMessage(result), network);
        // The full zone code is sent, without masking, so any function bits go out as the error.
        c.setCommand(unitAddress,0x02,CBusAudioOutputErrorCodeCommand.toHexByte(0xE6) + CBusAudioOutputErrorCodeCommand.toHexByte(zonefunction.code));
        try{
            c.send();
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }          
    }    
     
    /**
     * Sends an audio <b>requestCurrentFeed</b> command for the given zone function.
     *
     * @exception MethodException thrown if the command fails.
     */         
    public final void requestCurrentFeed(AudioZoneFunction zonefunction,CommandResult result)throws MethodException{
        CBusAudioRequestCurrentFeedCommand c=new CBusAudioRequestCurrentFeedCommand(result);
        c.attach(contextFromMessage(result), network);
        c.setCommand(unitAddress,0x02,CBusAudioRequestCurrentFeedCommand.toHexByte(0xE7) + CBusAudioRequestCurrentFeedCommand.toHexByte(zonefunction.code & 0xF8));
        try{
            c.send();
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        } 
    }
    
    /**
     * Sends an audio <b>currentFeed</b> command for the given zone function and feed.
     *
     * @exception MethodException thrown if the command fails.
     */     
    public final void currentFeed(AudioZoneFunction zonefunction,int feed,CommandResult result)throws MethodException{
        CBusAudioCurrentFeedCommand c=new CBusAudioCurrentFeedCommand(result);
        c.attach(contextFromMessage(result), network);
        // The feed fills bits 3 to 6 of the opcode. For example, feed 4 gives 0x22. Byte 0xE8 then
        // makes the parser report current_feed with gain 4.
        c.setCommand(unitAddress,0x02 + ((feed & 0x0F) << 3),CBusAudioCurrentFeedCommand.toHexByte(0xE8) + CBusAudioCurrentFeedCommand.toHexByte(zonefunction.code));
        try{
            c.send();
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }         
    }
    
    /**
     * Sends an audio <b>setFeed</b> command for the given zone function and feed.
     *
     * @exception MethodException thrown if the command fails.
     */         
    public final void setFeed(AudioZoneFunction zonefunction,int feed,CommandResult result)throws MethodException{
        CBusAudioSetFeedCommand c=new CBusAudioSetFeedCommand(result);
        c.attach(contextFromMessage(result), network);
        // Built the same way as current feed, but 0xE9 makes the parser report set_feed, with the
        // opcode bits as the option.
        c.setCommand(unitAddress,0x02 + ((feed & 0x0F) << 3),CBusAudioSetFeedCommand.toHexByte(0xE9) + CBusAudioSetFeedCommand.toHexByte(zonefunction.code));
        try{
            c.send();
        }catch(CBusCommandException e){
            e.report();
            throw(new MethodException(e.getMessage()));
        }          
    }
    

}// class CBusAudioApplication
