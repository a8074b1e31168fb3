/*
 * Decodes and encodes six-byte error-report messages for a C-Bus application. processResponse
 * walks a response string twelve hex characters at a time. From each record it unpacks the type,
 * level, alias and valid flags, priority and three trailing bytes, then writes the record to the
 * trace log and the info log. sendCommand packs the same fields back into a twelve-character hex
 * string and sends it as a CBusErrorReportingSendCommand. hexToUtf8 and toCodeName map between
 * type names and type numbers.
 */
package com.brinono.cgate.cbus.app.ereport;

import com.brinono.cgate.cbus.app.CBusBaseApplication;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.MethodException;
import com.brinono.cgate.sys.expose.MethodParameterException;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;
import unnamed.CommandResultList;
import unnamed.TraceLog;

public class CBusErrorReportingApplication extends CBusBaseApplication {

  public CBusErrorReportingApplication(CBusBaseNetwork network, int applicationAddress1, String name, String description) {
    super(network, applicationAddress1, name, description);
  }

  @Override
  public final int getLevel() {
    return network.signature.eventLevel;
  }

  @Override
  protected final boolean processResponse(String responseData, int requestCgateReference, CommandResult[] commandResults) {

    // A trailing fragment shorter than twelve characters is ignored by the loop below, and an
    // empty response logs nothing and returns true.
    final int length = responseData.length();
    final CommandResultList cBusAddressValidator = new CommandResultList(commandResults);

    // each block of 12 characters holds six hex-encoded bytes
    for (int pindex = 0; (pindex <= (length - 12)); pindex += 12) {

      // These are final and assigned only inside the try, which is valid because the catch returns
      // before any of them is read.
      final int type;
      final int level;
      final int priority;
      final boolean alias1;
      final boolean alias2;
      final boolean valid;
      final int key;
      final int sec;
      final int thd;

      // Decode
      try {
        type = ByteStringUtil.firstByte(responseData.substring(pindex, pindex + 2));
        final int app = ByteStringUtil.firstByte(responseData.substring(pindex + 2, pindex + 4));
        final int packed1 = ByteStringUtil.firstByte(responseData.substring(pindex + 4, pindex + 6));
        // The level is the app byte shifted left two, plus the top two bits of packed1. For
        // example, app 0x12 and packed1 0xC9 give 72 + 3 = 75, priority 1, valid true, and both
        // alias flags false.
        level = (app << 2) + ((packed1 >> 6) & 3);
        priority = packed1 & 7;
        alias1 = (packed1 & 32) == 32;
        alias2 = (packed1 & 16) == 16;
        valid = (packed1 & 8) == 8;
        key = ByteStringUtil.firstByte(responseData.substring(pindex + 6, pindex + 8));
        sec = ByteStringUtil.firstByte(responseData.substring(pindex + 8, pindex + 10));
        thd = ByteStringUtil.firstByte(responseData.substring(pindex + 10, pindex + 12));
      } catch (NumberFormatException e) {
        // A single undecodable record fails the whole response, but records before it have already
        // been logged.
        SysEvent.log(4, 824, signature, "bad SAL response: " + responseData);
        return false;
      }

      final String result = cBusAddressValidator.describe();
      final CommandResult commandResult = cBusAddressValidator.next();

      // Fields are written in the order type, level, alias1, alias2, valid, priority, key, sec,
      // thd, which differs from their bit order.
      final String utf8 = toCodeName(type) + " " + Integer.toString(level) + " " + toYesNo(alias1) + " " + toYesNo(alias2) + " " + toYesNo(valid) + " " + Integer.toString(priority) + " " + Integer.toString(key) + " " + Integer.toString(sec) + " " + Integer.toString(thd);

      TraceLog.record(true, getLabel(), "message", signature, utf8, requestCgateReference, commandResult);
      logInfo(getLabel() + " message " + utf8 + " " + result);
    }

    return true;
  }

  /** Helper method to convert boolean to y or n */
  private static String toYesNo(boolean v) {
    return v ? "y" : "n";
  }

  /** Send the raw command to the error reporting application.
   * @throws MethodParameterException if the command cannot be encoded
   * @throws MethodException if sending the command fails
   */
  public final void sendCommand(int type, int app, boolean alias1, boolean alias2, boolean valid, int priority, int key, int sec, int thd, CommandResult cBusAddress) throws MethodException {
    String command = ByteStringUtil.toHexByte(type);

    try {
      // This mirrors the decode. Level 75 goes out as byte 0x12, and its low two bits set packed1
      // to 0xC0. Bits of app above ten are dropped by the mask.
      command += ByteStringUtil.toHexByte((app >> 2) & 0xff);
      int packed1 = ((app & 3) << 6) & 0xc0;
      if (alias1) {
        packed1 += 0x20;
      }
      if (alias2) {
        packed1 += 0x10;
      }
      if (valid) {
        packed1 += 0x08;
      }
      // Priority keeps only its low three bits, so 9 is sent as 1.
      packed1 += (priority & 0x7);
      command += ByteStringUtil.toHexByte(packed1);
      command += ByteStringUtil.toHexByte(key & 0xff);
      command += ByteStringUtil.toHexByte(sec & 0xff);
      command += ByteStringUtil.toHexByte(thd & 0xff);
    } catch (Exception e) {
      // Any failure while encoding is reported to the caller as a parameter error.
      final MethodException me = new MethodParameterException(e.getMessage());
      throw me;
    }

    // The command is rejected unless exactly six two-character bytes were produced.
    if (command.length() != 12) {
      throw new MethodParameterException("Command is not of correct length");
    }

    final CBusErrorReportingSendCommand rawCommand = new CBusErrorReportingSendCommand(cBusAddress);
    rawCommand.attach(contextFromMessage(cBusAddress), network);
    rawCommand.setData(unitAddress, command);
    try {
      rawCommand.send();
    } catch (CBusCommandException cbce) {
      // The failure is reported first, then rethrown as a MethodException carrying its message.
      cbce.report();
      throw new MethodException(cbce.getMessage());
    }
  }

  /** Utility method to convert a string to the type value */
  static int hexToUtf8(String type) {
    // Matching is case-insensitive, and null or an unrecognised non-numeric string yields -1.
    // SEVERE and ERROR_REPORT both map to 0x15. Other strings are parsed as decimal, so "21" also
    // gives 0x15.
    int result = -1;
    if (type == null) {
    } else if (type.equalsIgnoreCase("RECENT")) {
      result = 0x5;
    } else if (type.equalsIgnoreCase("SEVERE")) {
      result = 0x15;
    } else if (type.equalsIgnoreCase("ERROR_REPORT")) {
      result = 0x15;
    } else if (type.equalsIgnoreCase("ACK")) {
      result = 0x25;
    } else if (type.equalsIgnoreCase("CLEAR")) {
      result = 0x35;
    } else {
      try {
        result = Integer.parseInt(type, 10);
      } catch (NumberFormatException e) {
      }
    }
    return result;
  }

  /** Get the log token for the type value */
  private static String toCodeName(int type) {
    // Unlisted types fall back to their decimal text, so 7 becomes "7". Type 0x15 is always shown
    // as ERROR_REPORT, never SEVERE.
    String typeName = Integer.toString(type);
    switch (type) {
      case 0x5:
        typeName = "RECENT";
        break;
      case 0x15:
        typeName = "ERROR_REPORT";
        break;
      case 0x25:
        typeName = "ACK";
        break;
      case 0x35:
        typeName = "CLEAR";
        break;
    }

    return typeName;
  }
}
