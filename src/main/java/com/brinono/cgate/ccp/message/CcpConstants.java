package com.brinono.cgate.ccp.message;

/**
 * The byte values of a CCP packet header and its messages. The code names no values beyond the
 * signature 203 and packet type 129 (messages with a result code), so each kind holds the byte it
 * was read from.
 */
public final class CcpConstants {

    /** The packet type, the byte after the signature. */
    public static final class PacketType {
        public final int value;

        private PacketType(int value) {
            this.value = value;
        }

        /** Null for a value that is not a byte. */
        public static PacketType fromByte(int b) {
            // Accepts 0-255. Anything else, such as -1 for end of input, gives null instead of an
            // object.
            return b < 0 || b > 0xFF ? null : new PacketType(b);
        }

        @Override
        public String toString() {
            return Integer.toString(value);
        }
    }

    /** The operation of a message, the low seven bits of its first byte. */
    public static final class OpCode {
        public final int value;

        private OpCode(int value) {
            this.value = value;
        }

        /** Null for a value outside 0-127. */
        public static OpCode fromByte(int b) {
            return b < 0 || b > 0x7F ? null : new OpCode(b);
        }

        @Override
        public String toString() {
            return Integer.toString(value);
        }
    }

    /** The result of an operation, carried by the messages of a packet of type 129. */
    public static final class ResultCode {
        public final int value;

        private ResultCode(int value) {
            this.value = value;
        }

        /** Null for a value that is not a byte. */
        public static ResultCode fromByte(int b) {
            return b < 0 || b > 0xFF ? null : new ResultCode(b);
        }

        /**
         * Prints the plain decimal byte, since these values have no names.
         */
        @Override
        public String toString() {
            return Integer.toString(value);
        }
    }
}
