/*
 * Answers a text command that reads or writes values on a network, picking the kind of value from
 * a numeric type token. runCommand reads an id, get or set, the type, a parameter address, a start
 * index and a count, plus a value token for set. It then branches on the type. Most branches
 * resolve the parameter into a network or group application through resolveNetwork or
 * resolveGroup, walk indices start to start+count-1, and write one line "310 <id>" followed by one
 * value per index. Lookup failures answer with status 311 or with the sentinels -1 and -2.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cbus.dev.CBus2OutputUnit;
import com.brinono.cgate.cbus.dev.CBusDeviceException;
import com.brinono.cgate.cbus.dev.CBusOutputUnit;
import com.brinono.cgate.cbus.dev.CBusPECellUnit;
import com.brinono.cgate.cbus.dev.CBusTemperatureSensor;
import com.brinono.cgate.cbus.dev.CBusTemperatureSensorPro;
import com.brinono.cgate.cbus.dev.CBusTerminal;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.SysEvent;

import java.util.StringTokenizer;

/**
 * Every return path in runCommand returns false, so the return value never tells the caller
 * whether the command succeeded; the outcome is carried only by the reply lines written to out.
 */
public final class NetworkValueCommand
        extends Command {

    /**
     * Sets the access level the command demands before it runs; what level 3 permits is decided by
     * AccessLevel.
     */
    public NetworkValueCommand() {
        this.accessControl = new AccessLevel(3);
    }

/**
 * Expects the tokens in the order id, operation, type, parameter address, start, count, and for
 * set one more value token. Any missing or non-numeric token produces a syntax error and no other
 * reply.
 */
@Override
protected final boolean runCommand(AccessContext clix, StringTokenizer args, Response out) {
    int start;
    int count;
    int type;
    // 255 is only a default. Each branch that reads value does so on the set path, where value has
    // already been replaced by the parsed token.
    int value = 255;

    // The context's base address is passed as the first argument to every resolve call, so a
    // parameter address can be given relative to it.
    String ParNid = clix.getAddressBase();
    String id;
    if ((id = nextArg(args)) == null) {
        syntaxError(out);
        return false;
    }
    String operation;
    if ((operation = nextArg(args)) == null) {
        syntaxError(out);
        return false;
    }
    // The operation is checked case-insensitively before the remaining tokens are consumed, so a
    // bad verb fails even when the rest of the line is well formed.
    if ((!operation.equalsIgnoreCase("get")) && (!operation.equalsIgnoreCase("set"))) {
        syntaxError(out);
        return false;
    }
    String addressType;
    if ((addressType = nextArg(args)) == null) {
        syntaxError(out);
        return false;
    }
    String parameter;
    if ((parameter = nextArg(args)) == null) {
        syntaxError(out);
        return false;
    }
    // The start token is kept as text as well as parsed, because type 1 reuses it as an address
    // instead of an index.
    String arg4Temp;
    if ((arg4Temp = nextArg(args)) == null) {
        syntaxError(out);
        return false;
    }
    String arg5Temp;
    if ((arg5Temp = nextArg(args)) == null) {
        syntaxError(out);
        return false;
    }
    // The start, count and type tokens are all parsed together, and one bad number rejects the
    // whole line. A count of zero or below leaves every loop empty, so list branches reply with
    // just "310 <id>".
    try {
        start = Integer.parseInt(arg4Temp);
        count = Integer.parseInt(arg5Temp);
        type = Integer.parseInt(addressType);
    } catch (NumberFormatException e) {
        syntaxError(out);
        return false;
    }
    // Only set needs a seventh token. For get, any extra tokens are left unread in args.
    if (operation.equalsIgnoreCase("set")) {
        String argN;
        if ((argN = nextArg(args)) == null) {
            syntaxError(out);
            return false;
        }
        try {
            value = Integer.parseInt(argN);
        } catch (NumberFormatException e) {
            syntaxError(out);
            return false;
        }
    }
    // Each case treats start and count in its own way. An unlisted type falls to the default
    // branch and gives a syntax error.
    switch (type) {
        // Reports a state and ignores the operation and count. A start of 0 reads the state of the
        // component registered as "cgate". Any other start is resolved as a network address, and a
        // failed lookup replies -1.
        case 1: {
            if (start == 0) {
                sendReply(out, 310, id,
                        ComponentRegistry.find("cgate").getState());
                return false;
            } else {
                // here the start argument itself is the network address
                CBusBaseNetwork network =
                        resolveNetwork(ParNid, arg4Temp);
                if (network == null) {
                    sendReply(out, 310, id, -1);
                    return false;
                } else {
                    sendReply(out, 310, id, network.getState());
                }
            }
            break;
        }
        // Group levels. get lists getLevel for each group number, so -1 marks a missing group and
        // -2 a group not in state 3. set ramps the group at start to value, echoes value on
        // success and replies -2 when sendRamp returns false.
        case 2: {
            CBusApplication group = resolveGroup(ParNid, parameter);
            if (group == null) {
                sendReply(out, 311, id, 0);
                return false;
            } else if (operation.equalsIgnoreCase("get")) {
                String replyStr = new StringBuilder()
                        .append("310")
                        .append(" ").append(id).append(" ")
                        .toString();
                // For example, start=10 and count=3 yield "310 <id> L10 L11 L12", where each L is
                // that group's level.
                for (int i = start; i < start + count; i++) {
                    int x = getLevel(group, i);
                    replyStr = replyStr + x + " ";
                }
                // The prefix always ends in a space and so does every appended value, so cutting
                // the last character cannot strip a digit, even when the loop never ran.
                out.writeLine(replyStr.substring(0,
                        replyStr.length() - 1));
            } else {
                CBusGroup groupObj = group.getGroup(start);
                if (groupObj == null) {
                    sendReply(out, 310, id, -1);
                    return false;
                } else if (groupObj.sendRamp(value, -1,
                        false, out.createInfo())) {
                    sendReply(out, 310, id, value);
                } else {
                    sendReply(out, 310, id, -2);
                }
            }
            break;
        }
        // Terminal levels with four terminals to a unit: index i maps to unit i/4 and terminal
        // i%4, so i=10 reads terminal 2 of unit 2. Only get is allowed.
        case 3: {
            CBusBaseNetwork network =
                    resolveNetwork(ParNid, parameter);
            if (network == null) {
                sendReply(out, 311, id, 0);
                return false;
            } else if (operation.equalsIgnoreCase("get")) {
                String replyStr = new StringBuilder()
                        .append("310")
                        .append(" ").append(id).append(" ")
                        .toString();

                for (int i = start; i < start + count; i++) {
                    CBusUnit oUnit =
                            network.getUnit(
                                    i / 4);
                    // A missing unit, a unit that is not a CBusOutputUnit, or a missing terminal
                    // gives -1. A unit not in state 3 gives -2.
                    if (oUnit == null) {
                        replyStr = replyStr + "-1 ";
                    } else {
                        CBusUnit obj2 =
                                oUnit;
                        if (oUnit.isState(
                                3)) {
                            if ((oUnit instanceof CBusOutputUnit)) {
                                CBusOutputUnit oCUnit =
                                        (CBusOutputUnit) oUnit;
                                CBusTerminal o =
                                        oCUnit.getTerminal(i % 4);
                                if (o == null) {
                                    replyStr = replyStr + "-1 ";
                                } else {
                                    // A device error abandons the whole list: the partly built
                                    // reply is discarded and only "311 <id> 0" is sent.
                                    try {
                                        replyStr = replyStr +
                                                Integer.toString(o.getCurrentLevel()) + " ";
                                    } catch (CBusDeviceException exCBD) {
                                        sendReply(out, 311, id, 0);
                                        return false;
                                    }
                                }
                            } else {
                                replyStr = replyStr + "-1 ";
                            }
                        } else {
                            replyStr = replyStr + "-2 ";
                        }
                    }
                }
                out.writeLine(replyStr.substring(0,
                        replyStr.length() - 1));
            } else {
                syntaxError(out);
            }
            break;
        }
        // Group on/off flags packed sixteen to a word. Bit k of a word is set when that group
        // exists and its level is above 0. Missing groups and groups not in state 3 get level -1
        // or -2 from getLevel and so read as 0.
        case 4: {
            CBusApplication group = resolveGroup(ParNid, parameter);
            if (group == null) {
                sendReply(out, 311, id, 0);
                return false;
            } else if (operation.equalsIgnoreCase("get")) {
                String replyStr = new StringBuilder()
                        .append("310")
                        .append(" ").append(id).append(" ")
                        .toString();
                // group states are packed into 16-bit words
                int bit = 0;
                int lastbit = 0;
                int mask = 1;
                int writeit = 0;
                // Example with start=0 and count=20. Groups 0 to 15 fill bits 0 to 15, and that
                // word is written when bit reaches 15. Groups 16 to 19 fill bits 0 to 3 of a
                // second word, which is written at the last index, giving two numbers.
                for (int i = start; i < start + count; i++) {
                    writeit = 1;
                    CBusGroup groupObj = group.getGroup(i);
                    if ((groupObj != null) &&
                            (getLevel(group, i) > 0)) {
                        lastbit |= mask;
                    }
                    // A word is written either after its sixteenth bit or at the final index. Each
                    // word therefore covers at most 16 groups and fits in 0 to 65535.
                    if ((bit < 15) && (i < start + count - 1)) {
                        mask <<= 1;
                        bit++;
                    } else {
                        bit = 0;
                        mask = 1;
                        replyStr = replyStr + Integer.toString(lastbit) + " ";
                        lastbit = 0;
                        writeit = 0;
                    }
                }
                if (writeit != 0) {
                    replyStr = replyStr + Integer.toString(lastbit) + " ";
                }
                out.writeLine(replyStr.substring(0,
                        replyStr.length() - 1));
            } else {
                // set switches the group at start on when value is above 0 and off otherwise.
                // Either command replies 1 on success and -2 when the send returns false. A
                // missing group replies -1.
                CBusGroup groupObj = group.getGroup(start);
                if (groupObj == null) {
                    sendReply(out, 310, id, -1);
                } else if (value > 0) {
                    if (groupObj.sendOn(out.createInfo(), false)) {
                        sendReply(out, 310, id, 1);
                    } else {
                        sendReply(out, 310, id, -2);
                    }
                } else if (groupObj.sendOff(out.createInfo(), false)) {
                    sendReply(out, 310, id, 1);
                } else {
                    sendReply(out, 310, id, -2);
                }
            }
            break;
        }
        // Replies with the resolved network's state. The operation, start and count are ignored.
        case 5: {
            CBusBaseNetwork network =
                    resolveNetwork(ParNid, parameter);
            if (network == null) {
                sendReply(out, 311, id, 0);
                return false;
            } else {
                sendReply(out, 310, id, network.getState());
            }
            break;
        }
        // Replies with the resolved group application's state. The operation, start and count are
        // ignored.
        case 6: {
            CBusApplication group = resolveGroup(ParNid, parameter);
            if (group == null) {
                sendReply(out, 311, id, 0);
                return false;
            } else {
                sendReply(out, 310, id, group.getState());
            }
            break;
        }
        // Terminal levels with sixteen terminals to a unit: i maps to unit i/16 and terminal i%16,
        // so i=35 reads terminal 3 of unit 2. Unlike type 3, the unit's state is not checked, and
        // both CBusOutputUnit and CBus2OutputUnit are read.
        case 7: {
            CBusBaseNetwork network =
                    resolveNetwork(ParNid, parameter);
            if (network == null) {
                sendReply(out, 311, id, 0);
                return false;
            } else if (operation.equalsIgnoreCase("get")) {
                String replyStr = new StringBuilder()
                        .append("310")
                        .append(" ").append(id).append(" ")
                        .toString();

                for (int i = start; i < start + count; i++) {
                    CBusUnit oUnit =
                            network.getUnit(
                                    i / 16);
                    if (oUnit == null) {
                        replyStr = replyStr + "-1 ";
                    } else {
                        if ((oUnit instanceof CBusOutputUnit)) {
                            CBusOutputUnit oCUnit =
                                    (CBusOutputUnit) oUnit;
                            CBusTerminal o =
                                    oCUnit.getTerminal(i % 16);
                            if (o == null) {
                                replyStr = replyStr + "-1 ";
                            } else {
                                // As in type 3, a device error throws away the partial list and
                                // replies "311 <id> 0".
                                try {
                                    replyStr = replyStr +
                                            Integer.toString(o.getCurrentLevel()) + " ";
                                } catch (CBusDeviceException exCBD) {
                                    sendReply(out, 311, id, 0);
                                    return false;
                                }
                            }
                        } else if ((oUnit instanceof CBus2OutputUnit)) {
                            CBus2OutputUnit oCUnit =
                                    (CBus2OutputUnit) oUnit;
                            CBusTerminal o =
                                    oCUnit.getTerminal(i % 16);
                            if (o == null) {
                                replyStr = replyStr + "-1 ";
                            } else {
                                try {
                                    replyStr = replyStr +
                                            Integer.toString(o.getCurrentLevel()) + " ";
                                } catch (CBusDeviceException exCBD) {
                                    sendReply(out, 311, id, 0);
                                    return false;
                                }
                            }
                        } else {
                            replyStr = replyStr + "-1 ";
                        }
                    }
                }
                out.writeLine(replyStr.substring(0,
                        replyStr.length() - 1));
            } else {
                syntaxError(out);
            }
            break;
        }
        // Reads raw registers whatever the operation is. At most eight are read per command.
        case 8: {
            String replyStr;
            if (count > 8) {
                syntaxError(out);
                return false;
            }

            CBusBaseNetwork network =
                    resolveNetwork(ParNid, parameter);
            if (network == null) {
                sendReply(out, 311, id, 0);
                return false;
            }
            // start packs a unit number and a register offset: start=517 gives unit 2, register 5.
            int sec = start % 256;
            int blk = start / 256;
            replyStr = new StringBuilder()
                    .append("310")
                    .append(" ").append(id).append(" ")
                    .toString();

            // Each pass reads from one unit only, capping limit so the read stops at register 255.
            // With start=254 and count=5, the first pass reads unit 0 registers 254 to 255 (limit
            // 2) and the next reads unit 1 registers 0 to 2. sec is at most 255, so limit is at
            // least 1 and count reaches zero.
            while (count > 0) {
                int limit = count;
                if (count + sec > 256) {
                    limit = 256 - sec;
                }
                CBusUnit oUnit = network.getUnit(blk);
                if (oUnit == null) {
                    // A missing unit still uses up its share of the count with -1 entries, so the
                    // reply keeps one entry per requested register.
                    for (int cc = 0; cc < limit; cc++) {
                        replyStr = replyStr + "-1 ";
                    }
                    sec = 0;
                    count -= limit;
                    blk++;
                } else {
                    // The listener, network and range are all set on the request before send() is
                    // called.
                    CBusCommandRequest oRead =
                            new CBusCommandRequest();
                    oRead.listener = clix.getSession();
                    oRead.setNetwork(network);
                    oRead.setRange(blk, sec, limit);
                    try {
                        oRead.send();
                    } catch (CBusCommandException e) {
                        e.report();
                        for (int cc = 0; cc < limit; cc++) {
                            replyStr = replyStr + "-1 ";
                        }
                        sec = 0;
                        count -= limit;
                        blk++;
                        continue;
                    }
                    // A null result also yields -1 for each register in this pass. Otherwise the
                    // first limit values are copied in order.
                    int[] oList = oRead.getRegisters(sec,
                            limit);
                    if (oList == null) {
                        for (int cc = 0; cc < limit; cc++) {
                            replyStr = replyStr + "-1 ";
                        }
                        sec = 0;
                        count -= limit;
                        blk++;
                    } else {
                        for (int cc = 0; cc < limit; cc++) {
                            replyStr += Integer.toString(oList[cc]) + " ";
                        }
                        sec = 0;
                        count -= limit;
                        blk++;
                    }
                }
            }
            out.writeLine(replyStr.substring(0,
                    replyStr.length() - 1));

            break;
        }
        // Register write and read. The read side matches type 8 except that failed sends and null
        // results give -2, while a missing unit still gives -1.
        case 9: {
            if (operation.equalsIgnoreCase("set")) {
                // Writing is allowed only when the "allow-recall-write" setting reads yes,
                // ignoring case. An absent setting defaults to yes, and any other value refuses
                // with -1.
                if (!GlobalConfig.get(
                        "allow-recall-write", "yes").equalsIgnoreCase("yes")) {
                    sendReply(out, 310, id, -1);
                    return false;
                }
                // A write touches exactly one register, so count above 1 is rejected. The value
                // must fit a byte, 0 to 255.
                if (count > 1) {
                    syntaxError(out);
                    return false;
                }
                if ((value < 0) || (value > 255)) {
                    syntaxError(out);
                    return false;
                }

                CBusBaseNetwork network =
                        resolveNetwork(ParNid, parameter);
                if (network == null) {
                    sendReply(out, 311, id, 0);
                    return false;
                }
                // The unit and register come from start exactly as in type 8.
                int sec = start % 256;
                int blk = start / 256;
                CBusUnit oUnit = network.getUnit(blk);
                if (oUnit == null) {
                    sendReply(out, 310, id, -1);
                    return false;
                }

                UnitParamWriteCommand oWrite =
                        new UnitParamWriteCommand();
                oWrite.listener = clix.getSession();
                oWrite.setNetwork(network);
                // The same offset is passed as both the second and third arguments, so only the
                // one register addressed by sec is written.
                oWrite.setParameter(blk, sec, sec, value);
                // A thrown send, an incomplete write and a negative acknowledge each reply -2. The
                // last two are also logged with the unit number. Only a write that passes all
                // three checks echoes value.
                try {
                    oWrite.send();
                } catch (CBusCommandException e) {
                    e.report();
                    sendReply(out, 310, id, -2);
                    return false;
                }
                if (!oWrite.isComplete()) {
                    SysEvent.log(
                            5,
                            840,
                            network.signature,
                            "No response from unit " +
                                    Integer.toString(blk));
                    sendReply(out, 310, id, -2);
                    return false;
                }
                if (oWrite.isNegativeAck()) {
                    SysEvent.log(
                            5,
                            840,
                            network.signature,
                            "Negative Acknowledge response from unit " +
                                    Integer.toString(blk));
                    sendReply(out, 310, id, -2);
                    return false;
                }
                sendReply(out, 310, id, value);
            } else {
                if (count > 8) {
                    syntaxError(out);
                    return false;
                }

                CBusBaseNetwork network =
                        resolveNetwork(ParNid, parameter);
                if (network == null) {
                    sendReply(out, 311, id, 0);
                    return false;
                }
                int sec = start % 256;
                int blk = start / 256;
                String replyStr = new StringBuilder()
                        .append("310")
                        .append(" ").append(id).append(" ")
                        .toString();

                // Same boundary-splitting loop as type 8: limit keeps each read within one unit's
                // 256 registers, and every pass adds limit entries.
                while (count > 0) {
                    int limit = count;
                    if (count + sec > 256) {
                        limit = 256 - sec;
                    }
                    CBusUnit oUnit = network.getUnit(blk);
                    if (oUnit == null) {
                        for (int cc = 0; cc < limit; cc++) {
                            replyStr = replyStr + "-1 ";
                        }
                        sec = 0;
                        count -= limit;
                        blk++;
                    } else {
                        CBusCommandRequest oRead =
                                new CBusCommandRequest();
                        oRead.listener = clix.getSession();
                        oRead.setNetwork(network);
                        oRead.setRange(blk, sec, limit);
                        try {
                            oRead.send();
                        } catch (CBusCommandException e) {
                            e.report();
                            for (int cc = 0; cc < limit; cc++) {
                                replyStr = replyStr + "-2 ";
                            }
                            sec = 0;
                            count -= limit;
                            blk++;
                            continue;
                        }
                        int[] oList = oRead.getRegisters(sec,
                                limit);
                        if (oList == null) {
                            for (int cc = 0; cc < limit; cc++) {
                                replyStr = replyStr + "-2 ";
                            }
                            sec = 0;
                            count -= limit;
                            blk++;
                        } else {
                            for (int cc = 0; cc < limit; cc++) {
                                replyStr += Integer.toString(oList[cc]) + " ";
                            }
                            sec = 0;
                            count -= limit;
                            blk++;
                        }
                    }
                }
                out.writeLine(replyStr.substring(0,
                        replyStr.length() - 1));
            }

            break;
        }
        // Terminal states with sixteen terminals to a unit (i/16, i%16), read with getState
        // instead of a level. Only CBusOutputUnit is read and other units give -1. Only get is
        // allowed.
        case 10: {
            CBusBaseNetwork network =
                    resolveNetwork(ParNid, parameter);
            if (network == null) {
                sendReply(out, 311, id, 0);
                return false;
            } else if (operation.equalsIgnoreCase("get")) {
                String replyStr = new StringBuilder()
                        .append("310")
                        .append(" ").append(id).append(" ")
                        .toString();

                for (int i = start; i < start + count; i++) {
                    CBusUnit oUnit =
                            network.getUnit(
                                    i / 16);
                    if (oUnit == null) {
                        replyStr = replyStr + "-1 ";
                    } else {
                        if ((oUnit instanceof CBusOutputUnit)) {
                            CBusOutputUnit oCUnit =
                                    (CBusOutputUnit) oUnit;
                            CBusTerminal o =
                                    oCUnit.getTerminal(i % 16);
                            if (o == null) {
                                replyStr = replyStr + "-1 ";
                            } else {
                                o.getState();
                                replyStr = replyStr +
                                        Integer.toString(o.getState()) + " ";
                            }
                        } else {
                            replyStr = replyStr + "-1 ";
                        }
                    }
                }
                out.writeLine(replyStr.substring(0,
                        replyStr.length() - 1));
            } else {
                syntaxError(out);
            }
            break;
        }
        // Here the index is the unit number itself, and each unit's kindCode is listed, with -1
        // for a missing unit.
        case 11: {
            CBusBaseNetwork network =
                    resolveNetwork(ParNid, parameter);
            if (network == null) {
                sendReply(out, 311, id, 0);
                return false;
            } else if (operation.equalsIgnoreCase("get")) {
                String replyStr = new StringBuilder()
                        .append("310")
                        .append(" ").append(id).append(" ")
                        .toString();

                for (int i = start; i < start + count; i++) {
                    CBusUnit oUnit = network.getUnit(i);
                    if (oUnit == null) {
                        replyStr = replyStr + "-1 ";
                    } else {
                        int x = oUnit.kindCode;
                        replyStr = replyStr + Integer.toString(x) + " ";
                    }
                }
                out.writeLine(replyStr.substring(0,
                        replyStr.length() - 1));
            } else {
                syntaxError(out);
            }
            break;
        }
        // For each unit that is a CBusPECellUnit, lists its currentLevel converted by rawToLux.
        // Missing units and units of any other kind give -1.
        case 12: {
            CBusBaseNetwork network =
                    resolveNetwork(ParNid, parameter);
            if (network == null) {
                sendReply(out, 311, id, 0);
                return false;
            } else if (operation.equalsIgnoreCase("get")) {
                String replyStr = new StringBuilder()
                        .append("310")
                        .append(" ").append(id).append(" ")
                        .toString();

                for (int i = start; i < start + count; i++) {
                    CBusUnit oUnit = network.getUnit(i);
                    if (oUnit == null) {
                        replyStr = replyStr + "-1 ";
                    } else if ((oUnit instanceof CBusPECellUnit)) {
                        CBusPECellUnit ocs = (CBusPECellUnit) oUnit;
                        replyStr = replyStr +
                                Integer.toString(CBusPECellUnit.rawToLux(ocs.currentLevel)) +
                                " ";
                    } else {
                        replyStr = replyStr + "-1 ";
                    }
                }
                out.writeLine(replyStr.substring(0,
                        replyStr.length() - 1));
            } else {
                syntaxError(out);
            }
            break;
        }
        // Temperature is sent as one integer: whole shifted left 8 plus fraction. Whole 21 with
        // fraction 128 gives 21*256+128 = 5504, so with a fraction below 256 the low 8 bits hold
        // the fraction.
        case 13: {
            CBusBaseNetwork network =
                    resolveNetwork(ParNid, parameter);
            if (network == null) {
                sendReply(out, 311, id, 0);
                return false;
            } else if (operation.equalsIgnoreCase("get")) {
                String replyStr = new StringBuilder()
                        .append("310")
                        .append(" ").append(id).append(" ")
                        .toString();

                for (int i = start; i < start + count; i++) {
                    CBusUnit oUnit = network.getUnit(i);
                    if (oUnit == null) {
                        replyStr = replyStr + "-1 ";
                    } else if ((oUnit instanceof CBusTemperatureSensor)) {
                        CBusTemperatureSensor ct =
                                (CBusTemperatureSensor) oUnit;
                        int t = (ct.temperatureWhole <<
                                8) +
                                ct.temperatureFraction;
                        replyStr = replyStr + Integer.toString(t) + " ";
                    } else if ((oUnit instanceof CBusTemperatureSensorPro)) {
                        CBusTemperatureSensorPro ct =
                                (CBusTemperatureSensorPro) oUnit;
                        int t = (ct.temperatureWhole <<
                                8) +
                                ct.temperatureFraction;
                        replyStr = replyStr + Integer.toString(t) + " ";
                    } else {
                        replyStr = replyStr + "-1 ";
                    }
                }
                out.writeLine(replyStr.substring(0,
                        replyStr.length() - 1));
            } else {
                syntaxError(out);
            }
            break;
        }
        // Unit states are mapped to codes: state 3 gives 0, state 2 gives 1, and every other state
        // gives 2.
        case 14: {
            CBusBaseNetwork network =
                    resolveNetwork(ParNid, parameter);
            if (network == null) {
                sendReply(out, 311, id, 0);
                return false;
            } else if (operation.equalsIgnoreCase("get")) {
                String replyStr = new StringBuilder()
                        .append("310")
                        .append(" ").append(id).append(" ")
                        .toString();

                for (int i = start; i < start + count; i++) {
                    CBusUnit oUnit = network.getUnit(i);
                    if (oUnit == null) {
                        replyStr = replyStr + "-1 ";
                    } else {
                        int s = oUnit.getState();
                        switch (s) {
                            case 3:
                                replyStr = replyStr + "0 ";
                                break;
                            case 2:
                                replyStr = replyStr + "1 ";
                                break;
                            default:
                                replyStr = replyStr + "2 ";
                        }
                    }
                }
                out.writeLine(replyStr.substring(0,
                        replyStr.length() - 1));
            } else {
                syntaxError(out);
            }
            break;
        }
        // set attaches the caller's session to the unit at start, replying 0, or "311 <id> 0" if
        // there is no such unit. get only replies 0 once the network resolves.
        case 15: {
            CBusBaseNetwork network =
                    resolveNetwork(ParNid, parameter);
            if (network == null) {
                sendReply(out, 311, id, 0);
                return false;
            } else if (operation.equalsIgnoreCase("set")) {
                String replyStr = new StringBuilder()
                        .append("310")
                        .append(" ").append(id).append(" ")
                        .toString();

                CBusUnit oUnit = network.getUnit(start);
                if (oUnit == null) {
                    sendReply(out, 311, id, 0);
                    return false;
                }
                oUnit.setSession(clix.getSession());
                sendReply(out, 310, id, 0);
            } else {
                sendReply(out, 310, id, 0);
            }
            break;
        }
        // Works on the value in each group's rampTimeProp. get lists it via getStoredValue, with
        // -1 for missing groups. set stores value on the group at start and echoes it. This branch
        // sends nothing to the network.
        case 16: {
            CBusApplication group = resolveGroup(ParNid, parameter);
            if (group == null) {
                sendReply(out, 311, id, 0);
                return false;
            } else if (operation.equalsIgnoreCase("get")) {
                String replyStr = new StringBuilder()
                        .append("310")
                        .append(" ").append(id).append(" ")
                        .toString();

                for (int i = start; i < start + count; i++) {
                    replyStr = replyStr + getStoredValue(group, i) + " ";
                }

                out.writeLine(replyStr.substring(0,
                        replyStr.length() - 1));
            } else {
                CBusGroup groupObj = group.getGroup(start);
                if (groupObj == null) {
                    sendReply(out, 310, id, -1);
                } else {
                    groupObj.rampTimeProp.value = value;

                    sendReply(out, 310, id, value);
                }
            }
            break;
        }
        default:
            syntaxError(out);
            break;
    }

    return false;
}

/**
 * Writes one reply line of status, id and value separated by single spaces: (310, "7", -1) gives
 * "310 7 -1".
 */
private static void sendReply(Response out, int status, String id,
        int value) {
    out.writeLine(Integer.toString(status) + " " + id + " " +
            Integer.toString(value));
}

/**
 * Resolves the address against the base and keeps only the first match. A parse error yields null.
 * A network is returned as is, an application yields its owning network, and any other object
 * gives null.
 */
private static CBusBaseNetwork resolveNetwork(String appNid,
        String addrStr) {
    AddressResolver resolver = new AddressResolver();
    ManagedObject obj;
    try {
        obj = resolver.resolve(appNid, addrStr, false, null).getMatch(0);
    } catch (AddressParseException e) {
        return null;
    }
    if ((obj instanceof CBusBaseNetwork)) {
        return (CBusBaseNetwork) obj;
    }
    if ((obj instanceof CBusApplication)) {
        return ((CBusApplication) obj).getNetwork();
    }
    return null;
}

/**
 * Mirrors resolveNetwork but aims for a group application. A network yields the application from
 * getApplication(56, false), an application is returned itself, and anything else or a parse error
 * gives null.
 */
private static CBusApplication resolveGroup(String appNid, String addrStr) {
    AddressResolver resolver = new AddressResolver();
    ManagedObject obj;
    try {
        obj = resolver.resolve(appNid, addrStr, false, null).getMatch(0);
    } catch (AddressParseException e) {
        return null;
    }
    if ((obj instanceof CBusBaseNetwork)) {
        CBusBaseNetwork cnw =
                (CBusBaseNetwork) obj;
        return cnw.getApplication(56, false);
    }
    if ((obj instanceof CBusApplication)) {
        return (CBusApplication) obj;
    }
    return null;
}

/**
 * Returns -1 for a null application or a missing group and -2 for a group not in state 3. Only
 * then is the group's level returned, so callers can tell the two failure cases apart from real
 * levels.
 */
private static int getLevel(CBusApplication group, int gn) {
    if (group == null) {
        return -1;
    }
    CBusGroup o = group.getGroup(gn);
    if (o == null) {
        return -1;
    }
    if (!o.isState(3)) {
        return -2;
    }
    return o.getLevel();
}

/**
 * Returns the group's rampTimeProp value, or -1 when the application or the group is missing.
 * Unlike getLevel, no state check is made.
 */
private static int getStoredValue(CBusApplication group, int gn) {
    if (group == null) {
        return -1;
    }
    CBusGroup go = group.getGroup(gn);
    if (go == null) {
        return -1;
    }
    return go.rampTimeProp.value;
}
}
