/*
 * Implements a console command that reads a range of DALI gateway memory and prints the bytes as
 * hex. parseArguments resolves the gateway and checks address and count into fields, which
 * executeCommand then reads, so parsing must come first. executeCommand sends one DaliReadCommand
 * and maps each outcome to a status: no complete reply gives FAIL_BUSY, a negative ack gives
 * FAIL_INVALID_COMMAND and a missing result gives FAIL_CATASTROPHE, each reported with code 522.
 * On success, three 120 responses carry the address, a header and the data.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CbusCALExtCommandType;
import com.brinono.cgate.cbus.core.CbusDaliStatus;
import com.brinono.cgate.cbus.dev.CBusDaliGateway;
import com.brinono.cgate.cmd.Command.ArgException;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;

import org.apache.commons.lang3.NotImplementedException;

public final class PagedRecallCommand extends DaliGatewayCommand {
    private int address = -1;
    private int count = 0;

    public PagedRecallCommand() {
        accessControl = new AccessLevel(5);
        setDescription("Paged recall GATEWAY memory.");
        setHelpText(new String[] {
            "dali gateway paged_recall <cdg> <address> <count>",
            "Paged recall from startaddress for requested number of bytes.",
            "(works across page boundaries)",
            "count > 16 currently not supported."
        });
    }

    @Override
    public final void parseArguments(AccessContext context, StringTokenizer arguments, Response response)
    throws ArgException {
        
            // Needs at least the gateway, address and count; noMoreArgs below rejects anything
            // after the count.
            assertMinArgumentCount(arguments, response, 3);
            
            this.gateway = resolveGateway(context, nextArg(arguments), response);
            
            String param;
            
            param = nextArg(arguments);
            // The value passed to argAsInteger is bounded by 0 and 11376.
            this.address = argAsInteger(param, response, "<address>", 0, 11376);

            param = nextArg(arguments);
            this.count = argAsInteger(param, response, "<count>", 0, 255);
            
            noMoreArgs(arguments, response);
        }


        @Override
        public final CbusDaliStatus executeCommand(AccessContext context, Response response) throws com.brinono.cgate.cbus.core.CBusCommandException {
            DaliReadCommand cmd;
            CbusDaliStatus status;
            cmd = new DaliReadCommand();
            cmd.setNetwork(gateway.getNetwork());
            cmd.listener = context.getSession();
            cmd.addRequest(gateway.getUnitAddress(), address, count);
        
            cmd.send();

            if (!cmd.isComplete()) {
                status = CbusDaliStatus.FAIL_BUSY;
                response.setResponseWithSignature(522, null, gateway.signature.getAddress() + ": No response received");


            } else {
                if (cmd.isNegativeAck()) {
                    status = CbusDaliStatus.FAIL_INVALID_COMMAND;
                    response.setResponseWithSignature(522, null, gateway.signature.getAddress() + ": Negative Acknowledge response received");

                } else {
                    // Getting null back here means the reply held no result for the requested
                    // range.
                    int[] params = cmd.getResult(address, count);
                    if (params == null) {
                        status = CbusDaliStatus.FAIL_CATASTROPHE;
                        response.setResponseWithSignature(522, null, gateway.signature.getAddress() + ": getParams fail");


                    } else {
                        status = CbusDaliStatus.SUCCESS;
                            
                        int line = 0;

                        EventLogger.logSignature(gateway.signature);
                        // The start address is printed as hex padded to two digits, followed by a
                        // "Recall=$" header line and then the data line.
                        response.setResponseWithSignature(120, gateway.signature, "Address$=" + ByteStringUtil.toHexPadded(address, 2));
                        response.setResponseWithSignature(120, gateway.signature, "Recall=$");


                        StringBuilder result = new StringBuilder();
                        // Adds an extra space after each fourth byte and a newline after each
                        // eighth. Example with 10 bytes: indexes 0–3, a double space, indexes 4–7,
                        // a double space and a newline, then indexes 8–9.
                        for (int param : params) {
                            result.append(ByteStringUtil.toHexByte(param));
                            result.append(" ");

                            // extra space every 4 bytes, new line every 8
                            if (line % 4 == 3) {
                                result.append(" ");
                            }
                            if (line % 8 == 7) {
                                result.append("\n");
                            }
                            line += 1;
                        }
                        response.setResponseWithSignature(120, gateway.signature, result.toString());
                        
                    
                    }
                }
            }
            return status;
        }

        @Override
        protected final byte[] buildPayload(CbusCALExtCommandType type) {
            // The request is built by DaliReadCommand.addRequest in executeCommand, so this path
            // is never meant to run and throws if it is called.
            throw new NotImplementedException("payload should not be built");
        }
    }
