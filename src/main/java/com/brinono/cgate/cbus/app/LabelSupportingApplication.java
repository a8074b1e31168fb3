/*
 * Sends label-related commands for a C-Bus application and decodes incoming SAL label messages.
 * Each send method builds a fresh command attached to a context taken from the caller's
 * CommandResult and the inherited network, fills its parameters, sends it, and rethrows any
 * CBusCommandException as a MethodException. The multi-step senders (dynamic labels and chunked
 * labels) send several commands in order and stop at the first failure, so commands already sent
 * stay sent. The two parse methods read two-hex-character fields from a SAL string at a given
 * offset, log and trace the decoded label, and return the offset just past it, or -1 when the
 * message is malformed.
 */
package com.brinono.cgate.cbus.app;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.MethodException;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.ByteStringUtil;
import unnamed.CBusPackedLabelCommand;
import unnamed.CBusSingleValueCommand;
import unnamed.CBusTwoValueCommand;
import unnamed.CommandResult;
import unnamed.KfiQuery;
import unnamed.TraceLog;

/**
 * Base for CBus applications sending and receiving labels.
 */
public class LabelSupportingApplication extends CBusBaseApplication {

    /**
     * The long-form SAL code of a label; the data length is added to it.
     */
    private static final int labelOpcode = 0xA0;

    /**
     * Constructs a new CBus application with the given network,
     * application id and application name.
     * @param networkId  the network
     * @param appId  the application Id
     * @param name  the application name
     */
    public LabelSupportingApplication(CBusBaseNetwork networkId, int appId, String name, String className) {
        super(networkId, appId, name, className);
    }

    /**
     * Sends a dynamic label as a fixed sequence: a start command, a header carrying the row,
     * column and colours, then an append-plus-icon pair for each chunk of the label text, and
     * finally a use command. Any failing step throws at once, so the later steps are not sent.
     */
    public final void sendDynamicLabel(
            int net, int app, int ramp, int grp,
            DynamicLabel dl, 
            int row, int col, int fg, int bg,
            CommandResult result)
            throws MethodException {

        // Checked before anything is sent, so a missing label causes no traffic on the network.
        if (dl == null) {
            throw new MethodException("missing dynamic label");
        }

        // start the dynamic label
        CBusLabelCommand startCmd = newLabelCommand(result);
        // The start, append and use commands share one parameter shape and differ only in the
        // trailing code "20", "21" or "22". They are sent in that order around the header and the
        // chunks.
        startCmd.setParameters(labelOpcode, 0, app, 8, ramp, grp, "20");
        try {
            startCmd.send();
        } catch (CBusCommandException e) {
            throw new MethodException(
                    "dynamic label start command failed: "
                    + e.getMessage());
        }

        // labelText is consumed chunk by chunk below, while dl.text itself keeps its value.
        String labelText = dl.text;

        // send the label header
        CBusLabelCommand headerCmd = newLabelCommand(result);
        headerCmd.setParameters(labelOpcode, net, app, ramp, grp, row, col, fg, bg, "");
        try {
            headerCmd.send();
        } catch (CBusCommandException e) {
            throw new MethodException(
                    "dynamic label header command failed: "
                    + e.getMessage());
        }

        // send the icon in chunks
        while (labelText.length() > 0) {
            // Chunks hold at most 12 characters. A 30-character text yields chunks of 12, 12 and
            // 6, each preceded by its own append command. An empty text skips the loop, so only
            // the start, header and use commands are sent.
            int chunkSize = 12;
            if (labelText.length() < 12) chunkSize = labelText.length();
            String icon = labelText.substring(0, chunkSize);
            labelText = labelText.substring(chunkSize);
            CBusLabelCommand apdCmd = newLabelCommand(result);
            apdCmd.setParameters(labelOpcode, 0, app, 8, ramp, grp, "21");
            try {
                apdCmd.send();
            } catch (CBusCommandException e) {
                throw new MethodException(
                        "dynamic append command failed: "
                        + e.getMessage());
            }
            CBusLabelCommand iconCmd = newLabelCommand(result);
            iconCmd.setParameters(labelOpcode, app, 4, ramp, grp, icon);
            try {
                iconCmd.send();
            } catch (CBusCommandException e) {
                throw new MethodException(
                        "dynamic icon send failed: "
                        + e.getMessage());
            }
        }

        // use the new icon to the app
        CBusLabelCommand useCmd = newLabelCommand(result);
        // Sent only after every chunk has gone out, because any earlier failure has already
        // thrown.
        useCmd.setParameters(labelOpcode, 0, app, 8, ramp, grp, "22");
        try {
            useCmd.send();
        } catch (CBusCommandException e) {
            throw new MethodException(
                    "use dynamic label command failed: "
                    + e.getMessage());
        }

    }

    /**
     * Sends one label command built from the numeric fields alone, with no text.
     */
    public final void sendCommand(int net,
            int app, int msgSpec, int option, int level,
            CommandResult result)
            throws MethodException {
        // create the command
        CBusLabelCommand cmd = newLabelCommand(result);
        cmd.setParameters(labelOpcode, net, app, msgSpec, option, level);

        // now send to the unit
        try {
            cmd.send();
        } catch (CBusCommandException e) {
            throw new MethodException(
                    "command failed: " + e.getMessage());
        }
    }

    public final void sendCommandWithText(int net, int app, int msgSpec, int option, int level, String text, CommandResult result) throws MethodException {
        // create the command
        CBusLabelCommand cmd = newLabelCommand(result);
        // Unlike sendCommand, this passes level before option to setParameters and adds the text.
        cmd.setParameters(labelOpcode, net, app, msgSpec, level, option, text);
        // now send to the unit
        try {
            cmd.send();
        } catch (CBusCommandException e) {
            throw new MethodException(
                    "command failed: " + e.getMessage());
        }
    }

    public final void sendAsciiLabel(
            int net, int app, int level, int flags, String text,
            CommandResult result) throws MethodException {
        CBusLabelCommand cmd = newLabelCommand(result);
        // hex-encode the text character by character
        text = toHexAscii(text);
        // The message-spec argument is fixed at 0 here. The text has already been converted, one
        // toHexByte call per character.
        cmd.setParameters(labelOpcode, net, app, 0, level, flags, text);
        try {
            cmd.send();
        } catch (CBusCommandException e) {
            throw new MethodException(
                    "command failed: " + e.getMessage());
        }
    }
    /**
     * Sends a label as one or more CBusUnicodeLabelCommands. Each frame is keyed by a header byte
     * that combines a sequence nibble, a type mask and a position flag. The text is hex-encoded
     * first unless isAscii is true.
     */
    public final void sendLabel(
            int net, int app, int level, int flags, String text, Boolean isAscii,
            CommandResult result) throws MethodException {
        // A non-negative level selects mask 0x03 and 24-character chunks. A negative level keeps
        // mask 0x02 and 26-character chunks.
        int typeMask = 0x02;
        int dataWidth = 26;     // chunk length
        if (level >= 0) {
            typeMask = 0x03;
            dataWidth = 24;     // chunk length
        }

        // hex-encode the text unless it is ASCII
        if (!isAscii)
            text = toHexUtf8(text);

        // Insertion order is kept, so the frames are sent in the same order as the text.
        Map<Integer, String> labels = new LinkedHashMap<>();
        SecureRandom rand = new SecureRandom();
        // Only the upper nibble of this random start (0 to 254) goes into each header. Adding 0x10
        // per chunk steps that nibble, and the 0xF0 mask wraps it after 0xF0.
        int monotonic = rand.nextInt(255);
        // Text that fits in one chunk goes in a single frame with flag 0xC. With level 0 and a
        // 24-character text, the header is (start & 0xF0) | 0x3 | 0xC.
        if (text.length() <= dataWidth)
            labels.put(monotonic & 0xF0 | typeMask | 0xC, text);
        else
        {
            // type starts at 0 for the first chunk, becomes 0x4 for middle chunks and 0x8 for the
            // last one.
            int type = 0;
            while(text.length() > 0)
            {
                int index = dataWidth;
                // The chunk that empties the text is the last one. With width 24 and 50
                // characters, the chunks are 24, 24 and 2 with types 0, 4 and 8. With 48
                // characters, the second chunk is already the last one.
                if (dataWidth >= text.length()) {
                    index = text.length();
                    type = 0x8;
                }
                String chunk = text.substring(0, index);
                text = text.substring(index);
                labels.put(monotonic & 0xF0 | typeMask | type, chunk);
                // Only the first chunk keeps type 0. Once type is 0x8 the loop ends, so it is
                // never reset.
                if (type == 0x00) type = 0x04;
                monotonic += 0x10;
            }
        }

        // Each frame gets its own attached command. A failure throws before later frames are sent.
        for(Map.Entry<Integer, String> entry : labels.entrySet()) {
            CBusUnicodeLabelCommand cmd = new CBusUnicodeLabelCommand(result);
            cmd.attach(contextFromMessage(result), network);
            cmd.setParameters(labelOpcode
                    , entry.getKey()
                    , net, app, level, flags, entry.getValue());
            try
            {
                cmd.send();
            } catch (CBusCommandException e) {
                throw new MethodException(
                        "command failed: " + e.getMessage());
            }
        }
    }

    /**
     * Sends a label with message spec 0x06, option 0 and empty text.
     */
    public final void sendEmptyLabel(
            int net, int app, int level,
            CommandResult result) throws MethodException {
        CBusLabelCommand cmd = newLabelCommand(result);
        cmd.setParameters(labelOpcode, net, app, 0x06, level, 0, "");
        try {
            cmd.send();
        } catch (CBusCommandException e) {
            throw new MethodException(
                    "command failed: " + e.getMessage());
        }
    }

    /**
     * Addresses the command to the inherited unitAddress, not to a caller-supplied application.
     */
    public final void sendSingleValueCommand(int value, CommandResult result)
            throws MethodException {
        CBusSingleValueCommand cmd = new CBusSingleValueCommand(result);
        cmd.attach(contextFromMessage(result), network);
        cmd.application = unitAddress;
        cmd.setValue(value);
        try {
            cmd.send();
        } catch (CBusCommandException e) {
            throw new MethodException(
                    "command failed: " + e.getMessage());
        }
    }

    /**
     * Same pattern as sendSingleValueCommand, but carrying two values.
     */
    public final void sendTwoValueCommand(int value1, int value2, CommandResult result)
            throws MethodException {
        CBusTwoValueCommand cmd = new CBusTwoValueCommand(result);
        cmd.attach(contextFromMessage(result), network);
        cmd.application = unitAddress;
        cmd.setValues(value1, value2);
        try {
            cmd.send();
        } catch (CBusCommandException e) {
            throw new MethodException(
                    "command failed: " + e.getMessage());
        }
    }

    /**
     * The parameter network is the target passed to the query, while this.network is the inherited
     * field used to attach it. Exactly one reply line is expected, and it produces eight "kfi"
     * responses.
     */
    public final void requestKfiValues(int network, Response response) throws MethodException {
        KfiQuery cmd = new KfiQuery(response.createInfo());
        cmd.attach(contextFromMessage(response.createInfo()), this.network);
        cmd.setNetwork(network);
        try {
            cmd.send();
            // Zero or several lines each produce a 524 response with the signature, and the method
            // returns without throwing.
            if (cmd.getLineCount() == 0) {
                response.setResponseWithSignature(524, signature, "No response.");
                return;
            }

            if (cmd.getLineCount() > 1) {
                response.setResponseWithSignature(524, signature, "Too many responses.");
                return;
            }

            String kfiResponse = cmd.getLine(0);
            int[] values = KfiQuery.parseKfiValues(kfiResponse);

            // This MethodException is not caught by the CBusCommandException handler below, so it
            // reaches the caller unchanged.
            if (values == null)
                throw new MethodException(
                        "Could not extract KFI values");

            // Reads values[0] to values[7] and emits them as kfi1 to kfi8, each with code 300.
            for (int v = 0; v < 8; v++) {
                response.setResponse(300,
                        "kfi" + String.valueOf(v + 1) + "=" + values[v]);
            }
        } catch (CBusCommandException e) {
            throw new MethodException(
                    "command failed: " + e.getMessage());
        }
    }

    /**
     * Packs each low/high argument pair into one byte per field and sends the result as a
     * CBusPackedLabelCommand addressed to the inherited unitAddress.
     */
    public final void sendPackedLabelCommand(
            int pt,
            int zl, int zh,
            int yl, int yh,
            int xl, int xh,
            int al, int ah,
            CommandResult result)
            throws MethodException {

        CBusPackedLabelCommand cmd = new CBusPackedLabelCommand(result);
        cmd.attach(contextFromMessage(result), network);
        cmd.application = unitAddress;
        cmd.type = pt;
        // Only the low four bits of each argument are used. zl=0x13 and zh=0xA give (0xA << 4) +
        // 0x3 = 0xA3.
        cmd.packed1 = ((zh & 0xF) << 4) + (zl & 0xF);
        cmd.packed2 = ((yh & 0xF) << 4) + (yl & 0xF);
        cmd.packed3 = ((xh & 0xF) << 4) + (xl & 0xF);
        cmd.packed4 = ((ah & 0xF) << 4) + (al & 0xF);

        try {
            cmd.send();
        } catch (CBusCommandException e) {
            throw new MethodException("command failed: " + e.getMessage());
        }
    }

    /**
     * Shared by the CBusLabelCommand senders, so each send uses a new command attached to the
     * result's context and the inherited network.
     */
    private CBusLabelCommand newLabelCommand(CommandResult result) {
        CBusLabelCommand cmd = new CBusLabelCommand(result);
        cmd.attach(contextFromMessage(result), network);
        return cmd;
    }

    /**
     * Converts the text with one ByteStringUtil.toHexByte call per character, in order. An empty
     * text gives an empty string.
     */
    private static String toHexAscii(String text) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            buf.append(ByteStringUtil.toHexByte(text.charAt(i)));
        }
        return buf.toString();
    }

    /**
     * Decodes a label whose fields start at pos in a string of two-character hex bytes. Returns
     * the offset after the label, or -1 after logging when the message is short or unparsable. A
     * null result is allowed and only leaves out the description.
     */
    public final int parseSalLabel(
            String salStr, int label_type, int pos, int appId, CommandResult result) {

        // first extract the length
        int numWords = (label_type & 0x1F) + 1;
        // The low five bits of label_type give the word count minus one, and each word takes two
        // characters. label_type 0x05 gives 6 words, so endPos = pos + 12.
        int endPos = pos + (numWords << 1);
        // Only the overall length is checked here. Field reads past the end of the string are
        // caught below as StringIndexOutOfBoundsException.
        if (salStr.length() < endPos) {
            SysEvent.log(4, 0x338, signature,
                    "bad SAL label message (incomplete): " + salStr);
            return -1;
        }

        // now attempt to extract the data fields
        int dt;
        int ser = -1;
        int text_pos;
        int options;
        int clock;
        int option;
        try {
            // The byte at pos is skipped. dt, options and clock follow at pos+2, pos+4 and pos+6.
            dt = ByteStringUtil.firstByte(salStr.substring(pos + 2, pos + 4));
            options = ByteStringUtil.firstByte(salStr.substring(pos + 4, pos + 6));
            clock = ByteStringUtil.firstByte(salStr.substring(pos + 6, pos + 8));
            // unpack the option bits
            option = (options >> 5) & 3;
            // Bit 0 of options means an extra byte is present. The byte read as clock becomes ser,
            // the next byte is clock, and text starts two characters later. Options 0x41 gives
            // option 2 with ser present.
            if ((options & 1) == 1) {
                ser = clock;
                clock = ByteStringUtil.firstByte(salStr.substring(pos + 8, pos + 10));
                text_pos = 10;
            } else {
                text_pos = 8;
            }
        } catch (NumberFormatException e) {
            SysEvent.log(4, 0x338, signature,
                    "bad SAL label message: " + salStr);
            return -1;
        } catch (StringIndexOutOfBoundsException sie) {
            SysEvent.log(4, 0x338, signature,
                    "bad SAL label message: " + salStr);
            return -1;
        }

        // build, log and trace the decoded label
        String field = " " + Integer.toString(clock)
                + " " + Integer.toString(dt)
                + " " + (ser >= 0 ? Integer.toString(ser) : "-")
                + " " + "F" + Integer.toString(option)
                + " " + Integer.toString(options)
                + " ";
        String text = "";
        // The text runs from the field end up to endPos. When the fields reach or pass endPos, the
        // text is empty. When ser is absent it stays -1 and prints as "-".
        if (pos + text_pos < endPos) {
            text = salStr.substring(pos + text_pos, endPos);
        }
        String result_str = field + text;
        String msg = "label" + result_str
                + " sourceUnit=" + Integer.toString(appId);
        if (result != null) {
            msg += result.describe();
        }
        logInfo(msg);
        TraceLog.record(true, getLabel(), "label", this.signature,
                result_str, appId, result);

        // Returned so the caller can continue parsing the same SAL string from this offset.
        return endPos;
    }

    /**
     * Same framing and error handling as parseSalLabel. Here options sits at pos+6, bit 7 marks an
     * extra ser byte, and option comes from the low two bits.
     */
    public final int parseSalUnicodeLabel(
            String salStr, int label_type, int pos, int appId, CommandResult result) {

        // first extract the length
        int numWords = (label_type & 0x1F) + 1;
        int endPos = pos + (numWords << 1);
        if (salStr.length() < endPos) {
            SysEvent.log(4, 0x338, signature,
                    "bad SAL unicode label message (incomplete): " + salStr);
            return -1;
        }

        // now attempt to extract the data fields
        int dt, ser = -1;
        int text_pos;
        int options, clock;
        int option;
        try {
            dt = ByteStringUtil.firstByte(salStr.substring(pos + 2, pos + 4));
            // The byte at pos+4 is skipped. Options 0x81 gives ser at pos+8, clock at pos+10, text
            // from pos+12 and option 1.
            options = ByteStringUtil.firstByte(salStr.substring(pos + 6, pos + 8));
            // unpack the option bits
            if ((options & 0x80) == 0x80) {
                ser = ByteStringUtil.firstByte(salStr.substring(pos + 8, pos + 10));
                clock = ByteStringUtil.firstByte(salStr.substring(pos + 10, pos + 12));
                text_pos = 12;
            } else {
                clock = ByteStringUtil.firstByte(salStr.substring(pos + 8, pos + 10));
                text_pos = 10;
            }
            option = options & 0x03;
        } catch (NumberFormatException e) {
            SysEvent.log(4, 0x338, signature,
                    "bad SAL unicode label message: " + salStr);
            return -1;
        } catch (StringIndexOutOfBoundsException sie) {
            SysEvent.log(4, 0x338, signature,
                    "bad SAL unicode label message: " + salStr);
            return -1;
        }

        // build, log and trace the decoded label
        String field = " " + Integer.toString(clock)
                + " " + Integer.toString(dt)
                + " " + (ser >= 0 ? Integer.toString(ser) : "-")
                + " " + "F" + Integer.toString(option)
                + " " + Integer.toString(options)
                + " ";
        String text = "";
        if (pos + text_pos < endPos) {
            text = salStr.substring(pos + text_pos, endPos);
        }
        String result_str = field + text;
        String msg = "unicodelabel" + result_str
                + " sourceUnit=" + Integer.toString(appId);
        if (result != null) {
            msg += result.describe();
        }
        logInfo(msg);
        TraceLog.record(true, getLabel(), "unicodelabel", this.signature,
                result_str, appId, result);

        // The returned offset depends only on label_type and pos, not on whether ser was present.
        return endPos;
    }
}
