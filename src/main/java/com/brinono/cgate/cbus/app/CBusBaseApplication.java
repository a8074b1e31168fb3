/*
 * Application base that decodes hex payloads, where byte n occupies hex characters 2n and 2n+1,
 * into bounded integers, bit fields and UTF-8 text, converts between escaped text and hex, and
 * splits long messages into keyed parts. The numeric readers all go through parseBits, which turns
 * a missing or non-hex byte, or a value outside the allowed range, into SALParameterRangeException
 * carrying the caller's errString. Setting lookups and log lines are keyed or prefixed with the
 * application's label. Reporting of failed commands depends on the network's
 * "application.show-command-failure" setting.
 */
package com.brinono.cgate.cbus.app;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.MethodParameterException;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.TraceLog;
import unnamed.CommandResult;
import unnamed.CBusApplication;
import unnamed.ByteStringUtil;

public class CBusBaseApplication extends CBusApplication
{
	private static final byte typeNone = 0x00;
    private static final byte typeStatus = 0x04;
    private static final byte typeSet = 0x08;
    private static final byte typeReport = 0x0c;
	
	public CBusBaseApplication(CBusBaseNetwork netw, int address, String typeName, String equipmentKey) 
	{
		super(netw, address, typeName, equipmentKey);
		SysEvent.log(8, 702, this.signature, "[" + label + "] loaded application");
		
	}
	
	/**
	 * The two bytes are combined big-endian into a value from 0 to 65535; for example payload
	 * "12AB" at offset 0 gives 0x12 << 8 + 0xAB = 4779.
	 */
	public final int readByteValue(String payload, String errString, int byteOffset) throws SALParameterRangeException
    {
        // returns a 2-byte value
        return (this.readByteAt(payload, errString, byteOffset) << 8) + this.readByteAt(payload, errString, byteOffset + 1);
    }
    
    /**
     * The bytes are read from byteOffset and byteOffset + 1, and minValue has no effect;
     * values above 32767 are rejected.
     */
    public final int readShortValue(String payload, String errString, int byteOffset, int minValue) throws SALParameterRangeException
    {
        // returns a 2-byte value
    	int retVal = (this.readByteAt(payload, errString, byteOffset) << 8) + this.readByteAt(payload, errString, byteOffset + 1);
        // For example "7FFF" gives 32767 and is returned, while "8000" gives 32768 and is
        // rejected.
        if (retVal > 32767)
            throw new SALParameterRangeException(errString + " out of range");
        else
        	return retVal;
    }
    
    /**
     * The bytes are read from byteOffset to byteOffset + 3, and minValue has no effect;
     * values above Integer.MAX_VALUE are rejected.
     */
    public final int readIntValue(String payload, String errString, int byteOffset, int minValue) throws SALParameterRangeException
    {
        // returns a 4-byte value
    	long retVal = ((long)this.readByteAt(payload, errString, byteOffset) << 24) + (this.readByteAt(payload, errString, byteOffset + 1) << 16) + (this.readByteAt(payload, errString, byteOffset + 2) << 8) + this.readByteAt(payload, errString, byteOffset + 3);
        // The first byte is shifted as a long so that a leading byte of 0x80 or more cannot wrap
        // to a negative int; "80000000" gives 2147483648, which fails this check, while "7FFFFFFF"
        // passes.
        if (retVal > Integer.MAX_VALUE)
            throw new SALParameterRangeException(errString + " out of range");
        else
        	return (int)retVal;
    }
    
    public final int readByte(String payload, String errString) throws SALParameterRangeException
    {
        return parseBits(payload, errString, 0, 0, 8, 0, 255);
    }

    public final int readByteAt(String payload, String errString, int byteOffset) throws SALParameterRangeException
    {
        // Offset 2 reads hex characters 4 and 5; the whole byte is returned as 0 to 255.
        return parseBits(payload, errString, byteOffset, 0, 8, 0, 255);
    }

    public final int readBits(String payload, String errString, int byteOffset, int bitOffset, int highBit) throws SALParameterRangeException
    {
        // The upper bound is 2^(highBit - bitOffset + 1) - 1; for example highBit 3 with bitOffset
        // 1 gives 7.
        return parseBits(payload, errString, byteOffset, bitOffset, highBit, 0, (int)Math.pow(2, (highBit - bitOffset + 1)) - 1);
    }
    
    public final String readUtf8(String payload, String errString, int byteOffset, int numBytes) throws SALParameterRangeException
    {
        try
        {
            // Only a MethodParameterException from decoding is converted; a span past the end of
            // the payload throws StringIndexOutOfBoundsException to the caller.
            return hexToUtf8(payload.substring(byteOffset << 1, (byteOffset + numBytes) << 1));
        }
        catch (MethodParameterException e)
        {
            throw new SALParameterRangeException(errString + " unable to produce UTF-8 encoding.");
        }
    }
    
    public static int parseBits(String payload, String errString, int byteOffset, int bitOffset, int highBit, int min, int max) throws SALParameterRangeException
    {
        int readByte;
        try
        {
            // Each byte is taken from the two hex characters at 2*byteOffset; an offset past the
            // payload and non-hex text both end up as "not available".
            readByte = ByteStringUtil.firstByte(payload.substring(byteOffset << 1, (byteOffset + 1) << 1));
        }
        catch (StringIndexOutOfBoundsException e)
        {
            throw new SALParameterRangeException(errString + " not available");
        }
        catch (NumberFormatException e)
        {
            throw new SALParameterRangeException(errString + " not available");
        }
        // The mask keeps highBit - bitOffset + 1 bits; for example highBit 8 with bitOffset 0
        // keeps 9 bits, which cover the whole byte.
        int retVal = (readByte >> bitOffset) & ((int)Math.pow(2, (highBit - bitOffset + 1)) - 1);
        // Both bounds are checked with a non-short-circuit OR; a value below min or above max is
        // reported as out of range.
        boolean isStatus = 
                retVal < min |
                retVal > max;
                        
        if (isStatus)
            throw new SALParameterRangeException(errString + " out of range");

        return retVal;

    }

    public static String escapeString(String payload)
    {
        int charCode;
        String hexDigits;
        String escapedPayload = "";

        // The payload is read as hex pairs, so a trailing odd character is ignored.
        for (int i = 0; i < payload.length() / 2; i++)
        {
            hexDigits = payload.substring(i*2, i*2+2);
            charCode = Integer.parseInt(hexDigits, 16);

            // Bytes below 0x20 and from 0x7f upward become \x followed by the original two hex
            // digits, a space becomes \x20, a backslash becomes two backslashes, and other bytes
            // appear as their character; for example "41205C" becomes A\x20 followed by two
            // backslashes.
            if (charCode < 0x20)
                escapedPayload = escapedPayload + "\\x" + hexDigits;
            else if (charCode == 0x5c)
                escapedPayload = escapedPayload + "\\\\";
            else if (charCode == 0x20)
                escapedPayload = escapedPayload + "\\x20";
            else if (charCode < 0x7f)
                escapedPayload = escapedPayload + (char)charCode;
            else
                escapedPayload = escapedPayload + "\\x" + hexDigits;
        }

        return escapedPayload;
    }
    
    /**
     * A null or empty numeral, text that is not hex, and a value outside min to max all throw
     * NumberFormatException; for example "1F" with range 0 to 15 gives 31 and is rejected.
     */
    public static int parseHexInRange(String hexNumeral, int min, int max)
    {
        int rangeCheck;
        if (!((hexNumeral == null) || (hexNumeral.length() <= 0)))
        {
            rangeCheck = Integer.parseInt(hexNumeral, 16);

            if ((rangeCheck < min) | (rangeCheck > max))
                throw new NumberFormatException("value out of range");
                
        }
        else
            throw new NumberFormatException("no num");

        return rangeCheck;
    }

    private String hexToUtf8(String hexStringIn) throws MethodParameterException
	{
		String iS = hexStringIn;
		// Each hex pair becomes one byte, and the resulting byte array is decoded as UTF-8.
		byte[] undecodedBytes = new byte[hexStringIn.length() / 2];
		for (int i = 0; i < undecodedBytes.length; i++)
		{
			String iString = iS.substring((i * 2), (i * 2) + 2);
			int iNum = Integer.parseInt(iString, 16);
			undecodedBytes[i] = (byte)iNum;
		}
		
		String utf8String = null;
		try
		{
			utf8String = new String(undecodedBytes, "UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			throw new MethodParameterException("Unable to determine UTF-8 encoding: " + e.getMessage());
		}
		
		return utf8String;
	}
	
	public static String toHexUtf8(String uniString) throws MethodParameterException
    {
		byte[] utf8;
		try
		{
			// Each UTF-8 byte is appended as hex via ByteStringUtil.toHexUnsigned, so a character
			// outside ASCII produces several pairs; for example "é" gives the two bytes 0xC3 and
			// 0xA9.
			utf8 = uniString.getBytes("UTF8");
			StringBuffer strBuf = new StringBuffer();
			for(int pos = 0; pos < utf8.length; pos++)
	        {
				strBuf.append(ByteStringUtil.toHexUnsigned(utf8[pos], 1));
	        }
			uniString = strBuf.toString();
		} 
		catch (UnsupportedEncodingException e)
		{
			throw new MethodParameterException("Unable to determine UTF-8 encoding: " + e.getMessage());
		}

        return uniString;
    }
	
	private static byte[] hexToBytes(String hexStringIn)
	{
		String iS = hexStringIn;
		byte[] undecodedBytes = new byte[hexStringIn.length() / 2];
		for (int i = 0; i < undecodedBytes.length; i++)
		{
			String iString = iS.substring((i * 2), (i * 2) + 2);
			int iNum = Integer.parseInt(iString, 16);
			undecodedBytes[i] = (byte)iNum;
		}
		
		return undecodedBytes;
	}

    /**
     * This converts escaped text back into a hex string: the escapes \t, \r, \n, two backslashes
     * and \xHH are decoded, any other escape throws, and a lone trailing backslash adds nothing.
     */
    public static String unescapeString(String input) throws MethodParameterException
    {
        int charCode;
        StringBuffer unescapedPayload = new StringBuffer();
        boolean isEscaped = false;

        for (int i = 0; i < input.length(); i++)
        {
            char c = input.charAt(i);
			
			if (isEscaped)
	        {
	            isEscaped = false;
	            switch (c)
	            {
	                case 't':
	                    charCode = 0x09;
	                    break;
	                case 'r':
	                    charCode = 0x0d;
	                    break;
	                case 'n':
	                    charCode = 0x0a;
	                    break;
	                case '\\':
	                    charCode = 0x5c;
	                    break;
	                case 'x':
	                {
	                    // Two characters must follow the x; hex digits that fail to parse throw
	                    // NumberFormatException, not MethodParameterException.
	                    if (i + 2 < input.length())
	                    {
	                        String hexToken = input.substring(i+1, i+3);
	                        charCode = Integer.parseInt(hexToken, 16);
	                        i += 2;  // consume two characters, but for loop also increments, total 3
	                    }
	                    else
	                        throw new MethodParameterException("Bad escaped character");
	                        
	                    break;
	                }
	                default:
	                    throw new MethodParameterException("Bad escaped character");
	            }
	        }
	        else if (c == 92)   // '\'
	        {
	            isEscaped = true;
	            continue;  // skip the append below
	        }
	        else
	            charCode = (int)c;

            // Each character code, whether decoded or literal, is appended in hex through
            // ByteStringUtil.toHexPadded.
            unescapedPayload.append(ByteStringUtil.toHexPadded(charCode, 1));
        }

        return unescapedPayload.toString();
    }

	@Override
	public boolean isEnabled() 
	{
		return true;
	}
	
	@Override
	public void onStart() 
	{
		
	}

	@Override
	public void onStop() 
	{
		
	}

	private static boolean isLegacy()
	{
		return false;
	}
	
	@Override
	public int getLevel()
	{
		// Without a network the level falls back to 4.
		if(network != null)
			return network.signature.eventLevel;
		else 
			return 4;
	}
	
	public final String lookupSetting(String settingName, String defaultValue)
    {
        // The setting name is qualified with the label, so label L and name "x" look up "L.x" with
        // the given default.
        return network.getSetting(label + "." + settingName, defaultValue);
    }
	
    public final void logInfo(String infoMessage)
    {
        SysEvent.log(8, 702, this.signature, "[" + label + "] " + infoMessage);
    }

    public final void logWarning(String warningMessage)
    {
        SysEvent.log(5, 851, this.signature, "[" + label + "] " + warningMessage);
    }

    private void logError(String errorMessage)
    {
        SysEvent.log(1, 945, this.signature, "[" + label + "] " + errorMessage);
    }
    
    // reporting can be turned off with the "application.show-command-failure" setting
    @Override
    public final void onCommandFailed(String cmdErr, CommandResult cmdRes)
    {
        // Any value other than "yes", in any letter case, turns reporting off; the setting
        // defaults to "yes".
        if (!network.getSetting("application.show-command-failure", "yes").equalsIgnoreCase("yes"))
    	{
        	return;
    	}
        
        if(cmdErr == null) cmdErr = "unknown";
        String msg1 = "";
        String msg2 = "{unknown}";
        
        
        // Without a result, the description stays empty and the command text is "{unknown}"; a
        // null error reason was already replaced with "unknown".
        if(cmdRes!=null)
        {
            msg1 = cmdRes.describe();
            msg2 = cmdRes.response != null ? cmdRes.response.commandText : "{unknown}"; 
        }

        String message = "Command Failed: cmd=\"" + msg2 + "\" reason=\"" + cmdErr + "\" " + msg1;

        logInfo(message);
        TraceLog.write("# " + message);
    }

    /**
     * Each key combines the upper nibble of a sequence number with messageType and a trailer code;
     * a LinkedHashMap returns the parts in the order they were cut.
     */
    public static Map<Integer, String> splitMessage(String message, int messageLength, byte messageType)
    {
        // Divide the message according to type
        byte trailerType = 0x00;
        Map<Integer, String> msgMap = new LinkedHashMap<Integer, String>();

        SecureRandom randomGen = new SecureRandom();
        // The start value is random in the range 0 to 254, and only its upper nibble is used in
        // the keys.
        int sequenceNumber = randomGen.nextInt(0xff);

        if (message.length() <= messageLength)
        {
            // A message that fits in one part gets trailer 0x0c, and an empty message becomes one
            // empty part.
            trailerType = 0x0c;
            msgMap.put((sequenceNumber & 0xf0) | messageType | trailerType, message);
        }
        else
        {
            int msgLen = messageLength;

            // For example, a 10-character message with messageLength 4 yields parts of 4, 4 and 2
            // characters with trailers 0x00, 0x04 and 0x08, and the sequence nibble rises by one
            // for each part.
            while (message.length() > 0)
            {
                // if the messageLength is larger than remaining message length,
                // make messageLength equal the rest of the message length (to avoid index out of range)
                if (msgLen >= message.length())
                {
                    msgLen = message.length();
                    trailerType = 0x08;
                }

                String part = message.substring(0,msgLen);
                // remove the parsed section of the string:
                message = message.substring(msgLen);

                msgMap.put((sequenceNumber & 0xf0) | messageType | trailerType, part);
                // first part is marked 0x00, following parts 0x04, the last part 0x08
                if (trailerType == 0x00)
                    trailerType = 0x04;

                // increment the sequence number:
                sequenceNumber += 0x10;
            }

        }
        return msgMap;
    }
    
}
