/*
 * Funnels the output of one command through a single writer, holding the latest response code and
 * text as pending until the next one arrives. Each new setResponse pushes the previous pending
 * response out as a continuation line ("code-text"), and finishCommand writes the last one as the
 * final line ("code text"). A Response built on a parent forwards its output calls to that parent,
 * so nested work ends up on the root's writer, prefixed with "[commandId] " when an id is set.
 * While run() executes, the instance is registered in the session's responses map under its
 * command id, which lets requestStop on another Response set its stop flag. Free text written to
 * getOutputWriter collects in a StringWriter on the root, and flushText sends it as 347 lines.
 */
package com.brinono.cgate.cmd;

import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.ObjectSignature;
import com.brinono.cgate.sys.SysEvent;

import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import unnamed.AppInfo;
import unnamed.CommandResult;
import unnamed.CommandSession;
import unnamed.GlobalConfig;
import unnamed.ServerContext;
import unnamed.CommandRegistry;

/**
 * All output from commands goes through a single instance of this.
 * 
 * This enables a single write process for each command process, thus removing
 * multiple thread control for a single output.
 * 
 * The latest response is not given out immediately, but held until another
 * response is set or finishCommand is called.
 */
public class Response implements Runnable {
	 /**
	  * Numeric response codes. writeCode compares a code with objectStatusCode to pick the
	  * signature layout, and run() reports stoppedCode when a stop was requested.
	  */
	 private static int helpCode = 101;
	    private static int macroStartCode = 110;
	    private static int macroEndCode = 111;
	    private static int macroCommandCode = 112;
	    private static int debugCode = 191;
	    private static int okCode = 200;
	    private static int serviceReadyCode = 201;
	    private static int doneCode = 202;
	    private static int macroCode = 203;
	    private static int closingConnectionCode = 204;
	    private static int restartConfirmedCode = 205;
	    private static int shutdownConfirmedCode = 206;
	    private static int stoppedCode = 207;
	    private static int accessLevelCode = 210;
	    private static int accessLevelSetCode = 211;
	    private static int objectStatusCode = 300;
	    private static int syntaxErrorCode = 400;
	    private static int badObjectIdCode = 401;
	    private static int operationNotSupportedCode = 402;
	    private static int unsupportedRampLevelCode = 403;
	    private static int unsupportedRampTimeCode = 404;
	    private static int parameterOutOfRangeCode = 405;
	    private static int newCommandErrorCode = 406;
	    private static int sceneErrorCode = 407;
	    private static int operationFailedCode = 408;
	    private static int macroFileNotFoundCode = 413;
	    private static int accessDeniedCode = 420;
	    private static int credentialsMismatchCode = 422;
	    private static int credentialsMismatchAltCode = 422;
	    private static int parameterSyncFailedCode = 430;
	    private static int internalErrorCode = 500;
	    private static int networkUnavailableCode = 520;
	    private static int unitUnavailableCode = 521;
	    private static int unitErrorCode = 522;
	    private static int interfaceErrorCode = 523;
	    private static int criticalOperationCode = 600;
	    private static int enterPasswordCode = 601;
    /**
     * Both switches are set once by the static block from global configuration and are shared by
     * every instance.
     */
    private static boolean showTimeEnabled = false;
    private static boolean showResponsesEnabled = false;
    /**
     * Codes named only by their value. writeCode adds a text prefix only for codes present in
     * codeMessages, so a code such as 208 is written as its number, the separator and the caller's
     * message.
     */
    private static int responseCode120 = 120;
    private static int responseCode121 = 121;
    private static int responseCode122 = 122;
    private static int responseCode123 = 123;
    private static int responseCode124 = 124;
    private static int responseCode125 = 125;
    private static int responseCode126 = 126;
    private static int responseCode127 = 127;
    private static int responseCode128 = 128;
    private static int responseCode129 = 129;
    private static int responseCode130 = 130;
    private static int responseCode131 = 131;
    private static int responseCode132 = 132;
    private static int responseCode133 = 133;
    private static int responseCode134 = 134;
    private static int responseCode135 = 135;
    private static int responseCode136 = 136;
    private static int responseCode208 = 208;
    private static int responseCode225 = 225;
    private static int responseCode226 = 226;
    private static int responseCode230 = 230;
    private static int responseCode231 = 231;
    private static int responseCode232 = 232;
    private static int responseCode301 = 301;
    private static int responseCode302 = 302;
    private static int responseCode303 = 303;
    private static int responseCode304 = 304;
    private static int responseCode305 = 305;
    private static int responseCode306 = 306;
    private static int responseCode315 = 315;
    private static int responseCode316 = 316;
    private static int responseCode320 = 320;
    private static int responseCode321 = 321;
    private static int responseCode322 = 322;
    private static int responseCode323 = 323;
    private static int responseCode324 = 324;
    private static int responseCode325 = 325;
    private static int responseCode326 = 326;
    private static int responseCode327 = 327;
    private static int responseCode342 = 342;
    private static int responseCode343 = 343;
    private static int responseCode344 = 344;
    private static int responseCode345 = 345;
    private static int responseCode346 = 346;
    /**
     * Matches the "347-" prefix that flushText writes as a literal string.
     */
    private static int textLineCode = 347;
    private static int responseCode380 = 380;
    private static int responseCode410 = 410;
    private static int responseCode411 = 411;
    private static int responseCode412 = 412;
    private static int responseCode425 = 425;
    private static int responseCode426 = 426;
    private static int responseCode427 = 427;
    private static int responseCode431 = 431;
    private static int responseCode432 = 432;
    private static int responseCode442 = 442;
    private static int responseCode444 = 444;
    private static int responseCode460 = 460;
    private static int responseCode461 = 461;
    private static int responseCode462 = 462;
    private static int responseCode463 = 463;
    private static int responseCode464 = 464;
    private static int responseCode465 = 465;
    private static int responseCode466 = 466;
    private static int responseCode467 = 467;
    private static int responseCode468 = 468;
    private static int responseCode469 = 469;
    private static int responseCode470 = 470;
    private static int responseCode471 = 471;
    private static int responseCode472 = 472;
    private static int responseCode524 = 524;
    private static int responseCode602 = 602;
    private static int responseCode700 = 700;
    private static int responseCode701 = 701;
    private static int responseCode720 = 720;
    private static int responseCode730 = 730;
    private static int responseCode731 = 731;
    private static int responseCode732 = 732;
    private static int responseCode733 = 733;
    private static int responseCode734 = 734;
    private static int responseCode735 = 735;
    private static int responseCode736 = 736;
    private static int responseCode737 = 737;
    private static int responseCode740 = 740;
    private static int responseCode741 = 741;
    private static int responseCode761 = 761;
    private static int responseCode762 = 762;
    private static int responseCode763 = 763;
    private static int responseCode765 = 765;
    private static int responseCode770 = 770;
    private static int responseCode771 = 771;
    private static int responseCode772 = 772;
    private static int responseCode775 = 775;
    private static int responseCode781 = 781;
    private static int responseCode782 = 782;
    private static int responseCode783 = 783;
    private static int responseCode784 = 784;
    private static int responseCode785 = 785;
    private static int responseCode790 = 790;
    private static int responseCode800 = 800;
    private static int responseCode801 = 801;
    private static int responseCode802 = 802;
    private static int responseCode803 = 803;
    private static int responseCode804 = 804;
    private static int responseCode805 = 805;
    private static int responseCode806 = 806;
    private static int responseCode807 = 807;
    private static int responseCode808 = 808;
    private static int responseCode810 = 810;
    private static int responseCode811 = 811;
    private static int responseCode812 = 812;
    private static int responseCode820 = 820;
    private static int responseCode821 = 821;
    private static int responseCode822 = 822;
    private static int responseCode823 = 823;
    private static int responseCode824 = 824;
    private static int responseCode825 = 825;
    private static int responseCode826 = 826;
    private static int responseCode827 = 827;
    private static int responseCode828 = 828;
    private static int responseCode829 = 829;
    private static int responseCode830 = 830;
    private static int responseCode831 = 831;
    private static int responseCode832 = 832;
    private static int responseCode833 = 833;
    private static int responseCode834 = 834;
    private static int responseCode835 = 835;
    private static int responseCode840 = 840;
    private static int responseCode841 = 841;
    private static int responseCode842 = 842;
    private static int responseCode843 = 843;
    private static int responseCode844 = 844;
    private static int responseCode845 = 845;
    private static int responseCode850 = 850;
    private static int responseCode861 = 861;
    private static int responseCode900 = 900;
    private static int responseCode902 = 902;
    private static int responseCode910 = 910;
    private static int responseCode911 = 911;
    private static int responseCode912 = 912;
    private static int responseCode913 = 913;
    private static int responseCode914 = 914;
    private static int responseCode915 = 915;
    private static int responseCode916 = 916;
    private static int responseCode917 = 917;
    private static int responseCode920 = 920;
    private static int responseCode921 = 921;
    private static int responseCode922 = 922;
    private static int responseCode931 = 931;
    private static int responseCode932 = 932;
    private static int responseCode933 = 933;
    private static int responseCode934 = 934;
    private static int responseCode935 = 935;
    private static int responseCode936 = 936;
    private static int responseCode937 = 937;
    private static int responseCode940 = 940;
    private static int responseCode941 = 941;
    private static int responseCode942 = 942;
    private static int responseCode950 = 950;
    private static int responseCode951 = 951;
    private static int responseCode952 = 952;
    private static int responseCode953 = 953;
    private static int responseCode954 = 954;
    private static int responseCode955 = 955;
    private static int responseCode960 = 960;
    private static int responseCode961 = 961;
    private static int responseCode962 = 962;
    private static int responseCode963 = 963;
    private static int responseCode964 = 964;
    private static int responseCode965 = 965;
    private static int responseCode966 = 966;
    private static int responseCode967 = 967;
    private static int responseCode970 = 970;
    private static int responseCode971 = 971;
    private static int responseCode972 = 972;
    private static int responseCode974 = 974;
    private static int responseCode975 = 975;
    
    
    /**
     * Maps codes to the text written after the separator. It is built on the first writeCode call
     * and then shared by all instances.
     */
    private static Hashtable<Integer,String> codeMessages = null;
    
    /**
     * Combined with showResponsesEnabled in logResponse to decide whether written lines are also
     * logged.
     */
    boolean loggingEnabled = true;
    /**
     * Destination of the root's output. When it is null, lines are still logged but nothing is
     * written.
     */
    public Writer writer = null;
    private Reader reader = null;
    /**
     * Zero means nothing is pending, so a code of 0 can never be held or written by the pending
     * mechanism.
     */
    private int pendingCode = 0;
    private String pendingText = null;
    private ObjectSignature pendingSignature = null;
    /**
     * When non-null, this prefixes each line from writeLine and flushText as "[id] " and serves as
     * the key under which run() registers this instance in session.responses.
     */
    private String commandId = null;
    /**
     * When set, setResponse, writeLine, flushResponse and flushText delegate to this object
     * instead of writing here.
     */
    private Response parent = null;
    /**
     * Set before any delegation, so both a child and its root record the same last line.
     */
    public String lastLine = null;
    /**
     * The executor, access context, command text, tokenizer, user and signature are filled in by
     * init and consumed by run().
     */
    public CommandRegistry executor = null;
    public CommandSession session = null;
    public String commandText = null;
    public StringTokenizer cmdLine = null;
    public AccessContext accessContext;
    private boolean pendingFlag;
    public boolean debugEnabled = false;
    /**
     * Set by requestStop called on another Response of the same session. run() checks it only
     * after execute returns.
     */
    public boolean stopRequested = false;
    public String username = null;
    public ObjectSignature signature = null;
    public boolean suspended = false;
    /**
     * finishCommand calls notifyObservers on it; observers are added through addObserver.
     */
    private Observable observable = new Observable();
    public StringBuffer outputBuffer = null;
    /**
     * Created lazily on the root by getOutputWriter and drained by flushText.
     */
    private StringWriter stringWriter = null;
	/**
	 * Each constructor resets it, and finishCommand subtracts it from the current time when
	 * show-time is enabled.
	 */
	private Long startTime = 0L;

    static {
        // Matching is case-insensitive on "yes". Show-time defaults to off and show-responses
        // defaults to on.
        showTimeEnabled = GlobalConfig.get("command.show-time", "no").equalsIgnoreCase("yes");
        showResponsesEnabled = GlobalConfig.get("command.show-responses", "yes").equalsIgnoreCase("yes");
    }

    /**
     * Creates a root response with no session, so run() registers nothing and requestStop always
     * throws.
     */
    public Response(Writer writer) {
        this(writer, null);
    }

    public Response(Writer writer, CommandSession session) {
        super();
        this.writer = writer;
        this.session = session;
        this.pendingCode = 0;
        this.pendingText = null;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Adds a command id, which turns on line prefixing and stop registration, and an output buffer
     * that is exposed through the getters.
     */
    public Response(Writer writer, String commandId, StringBuffer outputBuffer, CommandSession session) {
        this(writer, session);
        this.commandId = commandId;
        this.outputBuffer = outputBuffer;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Child constructor: it has no writer or session of its own, so its output only reaches a
     * writer through the parent chain.
     */
    private Response(Response parent, String componentName) {
        this.parent = parent;
        this.commandId = null;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Resolves to the private (Response, String) constructor, so the new object is a child of the
     * given response.
     */
    public Response(Response response) {
        this(response, null);
        this.startTime = System.currentTimeMillis();
    }
    
    private void restartTimer(){
    	this.startTime = System.currentTimeMillis();
    }

    /**
     * Formats one protocol line as the code, a separator, then text. A final line uses a space
     * after the code and a continuation line uses "-", for example "200 OK." versus "200-OK.". The
     * line is passed through SysEvent.sanitize before it is written.
     */
    private void writeCode(int code, ObjectSignature signatureId, boolean finishing, String message) {
        // The lookup table is filled on first use; later calls only read it.
        Integer codeInteger = new Integer(code);
        if (codeMessages == null) {
            codeMessages = new Hashtable<Integer,String>();
            codeMessages.put(new Integer(101), "Help");
            codeMessages.put(new Integer(110), "Starting macro file");
            codeMessages.put(new Integer(111), "Ending macro file");
            codeMessages.put(new Integer(112), "Macro command");
            codeMessages.put(new Integer(191), "Debug");
            codeMessages.put(new Integer(200), "OK");
            codeMessages.put(new Integer(201), "Service ready");
            codeMessages.put(new Integer(202), "Done");
            codeMessages.put(new Integer(203), "Macro");
            codeMessages.put(new Integer(204), "Closing connection");
            codeMessages.put(new Integer(205), "Restart confirmed");
            codeMessages.put(new Integer(206), "Shutdown confirmed");
            codeMessages.put(new Integer(210), "Access level");
            codeMessages.put(new Integer(211), "Access level set to");
            codeMessages.put(new Integer(225), "");
            codeMessages.put(new Integer(226), "");
            codeMessages.put(new Integer(300), "");
            codeMessages.put(new Integer(301), "");
            codeMessages.put(new Integer(400), "Syntax Error");
            codeMessages.put(new Integer(401), "Bad object or device ID");
            codeMessages.put(new Integer(402), "Operation not supported by");
            codeMessages.put(new Integer(403), "Unsupported ramp level");
            codeMessages.put(new Integer(404), "Unsupported ramp time");
            codeMessages.put(new Integer(405), "Parameter out of range");
            codeMessages.put(new Integer(406), "NEW command error");
            codeMessages.put(new Integer(407), "Error processing scene");
            codeMessages.put(new Integer(408), "Operation failed");
            codeMessages.put(new Integer(410), "Macro command error at");
            codeMessages.put(new Integer(413), "Macro file not found");
            codeMessages.put(new Integer(420), "Access denied");
            codeMessages.put(new Integer(421), "Connection refused");
            codeMessages.put(new Integer(422), "Username and Password do not match");
            codeMessages.put(new Integer(430), "Parameter sync failed");
            codeMessages.put(new Integer(425), "");
            codeMessages.put(new Integer(426), "");
            codeMessages.put(new Integer(500), "Internal error");
            codeMessages.put(new Integer(520), "Network unavailable");
            codeMessages.put(new Integer(521), "Unit unavailable");
            codeMessages.put(new Integer(522), "Unit error");
            codeMessages.put(new Integer(523), "Interface error on");
            codeMessages.put(new Integer(600), "Critical operation. Type CONFIRM to continue");
            codeMessages.put(new Integer(601), "Enter password");
        }
        // Codes missing from the table and codes mapped to "" both give an empty codeText and fall
        // through to the plain-message branch. For example, code 208 with "x" while finishing
        // gives "208 x".
        String codeText = codeMessages.get(codeInteger);
        if (codeText == null) {
            codeText = "";
        }
        String s = codeInteger.toString();
        String eol = finishing ? " " : "-";
        String responseText = s + eol;
        // A status line uses the signature's address instead of table text. For example, 300 with
        // address A and message m, not finishing, gives "300-A: m". Without a signature, code 300
        // maps to "", so only the message is written.
        if (code == objectStatusCode && signatureId != null) {
            responseText += signatureId.getAddress() + ": " + message;
        } else if (codeText.length() != 0) {
            responseText += codeText;
            if (message != null) {
                responseText += ": " + message;
            } else {
                responseText += ".";
            }
        } else {
            responseText += message;
        }
        this.writeLine(SysEvent.sanitize(responseText));
    }

    /**
     * Trace: setResponse(200,"a"), then setResponse(202,"b"), then finishCommand writes "200-OK:
     * a" and then "202 Done: b". Only the most recent call stays pending, and any signature from
     * an earlier setResponseWithSignature is cleared.
     */
    public synchronized void setResponse(int code, String message) {
        if (this.parent != null) {
            this.parent.setResponse(code, message);
        } else {
            // an earlier pending response is written out as a continuation line
            if (this.pendingCode != 0) {
                this.writeCode(this.pendingCode, this.pendingSignature, false, this.pendingText);
            }
            this.pendingCode = code;
            this.pendingText = message;
            this.pendingSignature = null;
        }
    }

    /**
     * Same hand-off as setResponse, except that the signature is kept so writeCode can use the
     * object-status layout for code 300.
     */
    public synchronized void setResponseWithSignature(int code, ObjectSignature signature, String message) {
        if (this.parent != null) {
            this.parent.setResponseWithSignature(code, signature, message);
        } else {
            if (this.pendingCode != 0) {
                this.writeCode(this.pendingCode, this.pendingSignature, false, this.pendingText);
            }
            this.pendingCode = code;
            this.pendingText = message;
            this.pendingSignature = signature;
        }
    }

    /**
     * The root adds the command id prefix and a CRLF ending and flushes after every line. A write
     * failure is printed to standard error and swallowed, and the line is still logged.
     */
    public final synchronized void writeLine(String message) {
        this.lastLine = message;
        if (this.parent != null) {
            this.parent.writeLine(message);
        } else {
            String responseText = message;
            if (this.commandId != null) {
                responseText = "[" + this.commandId + "] " + message;
            }
            if (this.writer != null) {
                try {
                    this.writer.write(responseText + "\r\n");
                    this.writer.flush();
                } catch (Exception e) {
                    System.err.println("CmdSocket: ERROR ENCOUNTERED WHILE WRITING: " + e.getMessage());
                }
            }
            logResponse(responseText);
        }
    }

    /**
     * Writes lines without the command id prefix and flushes once after the last line. A failure
     * on one line is reported and the loop continues with the next.
     */
    private synchronized void writeLines(ArrayList<String> lines) {
        if (this.parent != null) {
            this.parent.writeLines(lines);
        }
        Iterator<String> iter = lines.iterator();
        while (iter.hasNext()) {
            String line = iter.next();
            this.lastLine = line;
            if (this.writer != null) {
                try {
                    this.writer.write(line + "\r\n");
                } catch (Exception e) {
                    System.err.println("CmdSocket: ERROR ENCOUNTERED WHILE WRITING: " + e.getMessage());
                }
            }
            this.logResponse(line);
        }
        if (this.writer != null) {
            try {
                this.writer.flush();
            } catch (Exception e) {
                System.err.println("CmdSocket: ERROR ENCOUNTERED WHILE FLUSHING: " + e.getMessage());
            }
        }
    }

    /**
     * Java gives & precedence over |, so this reads as (showResponses and logging) or debug mode.
     * Both operands are always evaluated because the operators do not short-circuit.
     */
    private void logResponse(String message) {
        if (showResponsesEnabled & loggingEnabled | AppInfo.isDebugEnabled()) {
            ObjectSignature signatureId = null;
            if (this.session != null) {
                signatureId = this.session.signature;
            }
            SysEvent.log(9, 766, signatureId, "Response: " + message);
        }
    }

    private void addObserver(Observer o) {
        this.observable.addObserver(o);
    }

    /**
     * Writes the pending response as the final line and notifies the observers.
     */
    public final void finishCommand() {
        // Only a root with something pending writes. A child, or a root with nothing pending, just
        // notifies its observers. With show-time on, a start of 1000 ms and an end of 1250 ms log
        // "time=250".
        Response r = this;
        if (r.parent==null) {
            if (r.pendingCode != 0) {
                r.writeCode(r.pendingCode, r.pendingSignature, true, r.pendingText);
                if (Response.showTimeEnabled) {
                    Long endTime = System.currentTimeMillis();
                    String commandName = r.commandId==null?"":r.commandId;
                    long duration = endTime.longValue() - r.startTime.longValue();
                    // A response created without a session logs its timing with no signature.
                    SysEvent.log(9, 767, r.session == null ? null : r.session.signature, "commandId=" + commandName + " time=" + Long.toString(duration));
                }
                // Clearing the code makes a second finishCommand write nothing, because
                // pendingCode 0 means nothing is pending.
                r.pendingCode = 0;
            }
        }
        observable.notifyObservers();
    }

    /**
     * Writes the pending response as the final line and clears the code, like finishCommand, but
     * it does nothing on a child and notifies no observers.
     */
    private void flushPending() {
        if (this.parent == null) {
            if (this.pendingCode != 0) {
                this.writeCode(this.pendingCode, this.pendingSignature, true, this.pendingText);
                if (Response.showTimeEnabled) {
                    Long endTime = System.currentTimeMillis();
                    String commandName = this.commandId==null?"":this.commandId;
                    SysEvent.log(9, 767, this.session.signature, "commandId=" + commandName + " time=" + Long.toString(endTime.longValue() - this.startTime.longValue()));
                }
                this.pendingCode = 0;
                return;
            }
        }
    }

    /**
     * Writes the pending response as a continuation line and clears the code, text and signature,
     * so the final line must still come from a later setResponse and finishCommand.
     */
    public final void flushResponse() {
        if (this.parent != null) {
            this.parent.flushResponse();
        } else {
            if (this.pendingCode != 0) {
                this.writeCode(this.pendingCode, this.pendingSignature, false, this.pendingText);
                this.pendingCode = 0;
                this.pendingText = null;
                this.pendingSignature = null;
            }
        }
    }

    public final Writer getWriter() {
        return this.writer;
    }

    /**
     * Must run before run(), which dereferences executor and passes these values straight to
     * execute.
     */
    public final void init(CommandRegistry executor, AccessContext accessContext, String commandText, StringTokenizer cmdLine, CommandSession session, String username, ObjectSignature signature) {
        this.executor = executor;
        this.accessContext = accessContext;
        this.commandText = commandText;
        this.cmdLine = cmdLine;
        this.session = session;
        this.username = username;
        this.signature = signature;
    }

    @Override
    public void run() {
        // The registration lasts only while execute runs, which is the window in which requestStop
        // can find this command by id.
        if (this.session != null) {
            if (this.commandId != null) {
                this.session.responses.put(this.commandId, this);
            }
        }
        this.executor.execute(this.accessContext, this.commandText, this.cmdLine, this, false, this.session, this.username, this.signature);
        // The stop response becomes the new pending final line and pushes any earlier pending
        // response out as a continuation line. Because 207 has no table text, the line reads "207
        // Stopped".
        if (this.stopRequested) {
            this.setResponse(stoppedCode, "Stopped");
        }
        this.finishCommand();
        if (this.session != null) {
            if (this.commandId != null) {
                this.session.responses.remove(this.commandId);
            }
        }
    }

    /**
     * Looks the target up in this Response's session, not in the target's own session, and only
     * raises its flag. The running command sees the flag through isStopRequested, or in run()
     * after execute returns. It throws when there is no session, no id, or no registered command
     * with that id.
     */
    public final void requestStop(String commandId) throws CommandInterfaceException {
        if (this.session != null) {
            Response response;
            if (commandId == null) {
                throw new CommandInterfaceException("No command Id given");
            }
            if ((response = this.session.responses.get(commandId)) == null) {
                throw new CommandInterfaceException("Bad ID, or no command found");
            }
            response.stopRequested = true;
        } else {
            throw new CommandInterfaceException("Stop not available");
        }
    }

    /**
     * Walks up to the root so that text from any child lands in one shared StringWriter, which the
     * root's flushText later drains.
     */
    public final Writer getOutputWriter() {
        Response response = this;
        while (response.parent != null) {
            response = response.parent;
        }
        if (response.stringWriter == null) {
            response.stringWriter = new StringWriter();
        }
        return response.stringWriter;
    }

    /**
     * Delegates to the root. Pending code lines are flushed first so the free text follows them on
     * the output.
     */
    public final synchronized void flushText() {
        if (this.parent != null) {
            this.parent.flushText();
        } else {
            if (this.stringWriter != null) {
                this.flushResponse();
                StringBuffer lineBuf = new StringBuffer();
                StringBuffer responseBuffer = this.stringWriter.getBuffer();
                // The StringWriter buffer is cleared afterwards, so calling flushText again sends
                // only text written since.
                if ((responseBuffer != null) && (responseBuffer.length() > 0)) {
                    if (this.commandId != null) {
                        lineBuf.append(("[" + this.commandId + "] ") + "347-");
                    } else {
                        lineBuf.append("347-");
                    }
                    // Trace with id 7 and buffer "a\nb": the loop writes "[7] 347-a\n", and the
                    // tail then writes "[7] 347-b\r\n". A line ending in "\n" keeps only "\n", and
                    // a trailing "\n" starts no new prefix, so "a\n" produces a single line.
                    int lineIndex = responseBuffer.indexOf("\n");
                    int srcPos = 0;
                    while (lineIndex >= 0) {
                        lineBuf.append(responseBuffer.substring(srcPos, lineIndex + 1));
                        // These lines go through writeRaw instead of writeLine, so they are not
                        // logged and lastLine is not updated.
                        this.writeRaw(lineBuf.toString());
                        lineBuf = new StringBuffer();
                        if (lineIndex != responseBuffer.length() - 1) {
                            if (this.commandId != null) {
                                lineBuf.append(("[" + this.commandId + "] ") + "347-");
                            } else {
                                lineBuf.append("347-");
                            }
                        }
                        srcPos = lineIndex + 1;
                        lineIndex = responseBuffer.indexOf("\n", srcPos);
                    }
                    if (srcPos < responseBuffer.length()) {
                        lineBuf.append(responseBuffer.substring(srcPos, responseBuffer.length()) + "\r\n");
                        this.writeRaw(lineBuf.toString());
                    }
                    responseBuffer.setLength(0);
                }
            }
        }
    }

    /**
     * Writes the text exactly as given, with no line ending or prefix added. Errors are ignored
     * without any report.
     */
    private synchronized void writeRaw(String message) {
        if (this.writer != null) {
            try {
                this.writer.write(message);
                this.writer.flush();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Queued as code 199, which has no table text, so it appears as "199-message" when a later
     * response pushes it out.
     */
    public final void logDebug(String message) {
        if (debugEnabled) {
            this.setResponse(199, message);
        }
    }

    public final void enableDebug() {
        debugEnabled = true;
    }

    public final StringBuffer getOutputBuffer() {
        return this.outputBuffer;
    }

    private void setOutputBuffer(StringBuffer outputBuffer) {
        this.outputBuffer = outputBuffer;
    }

    public final boolean isStopRequested() {
        return this.stopRequested;
    }

    public final void markStopped(boolean stopped) {
        this.stopRequested = true;
    }

    /**
     * Bundles the command id, the session object's address and a back-reference to this Response.
     * The address is filled in only when a session is present.
     */
    public final CommandResult createInfo() {
        CommandResult info = new CommandResult();
        info.commandId = this.commandId;
        if (this.session != null) {
            info.objectName = this.session.signature.getAddress();
        }
        info.response = this;
        return info;
    }

    public final boolean isSuspended() {
        return this.suspended;
    }

    public final void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public final String getUser() {
        return this.username;
    }

    private void setUser(String user) {
        this.username = user;
    }

    /**
     * Returns null for a response built without a session.
     */
    public final ServerContext getConnection() {
        if (this.session != null) {
            return this.session.output;
        }
        return null;
    }

    public final AccessContext getAccessContext() {
        return accessContext;
    }
}
