package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.core.CBusUnitSpecification;
import com.brinono.cgate.cbus.dev.CBusDaliGateway;
import com.brinono.cgate.cbus.net.CBusSocketNetwork;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.PciStandIn;

/**
 * The "dali gateway" commands against a DALI gateway in the stand-in (unit 20, its memory all
 * $FF but the version bytes 256-257 = 3, 12); unit 21 is not there.
 */
class DaliCommandTest
{
    /**
     * The three fields are shared by every test and are set only in openNetwork, so the tests rely
     * on it running first.
     */
    private static PciStandIn standIn;
    private static CBusSocketNetwork network;
    private static CBusDaliGateway gateway;

    @BeforeAll
    static void openNetwork() throws Exception
    {
        standIn = new PciStandIn(0, new String[] { "unit=PCI:1", "dali:20" });
        standIn.start();
        network = (CBusSocketNetwork) new CBusProjectFile("DALINET").getConfigSource().createNetwork("254", "socket", "127.0.0.1:" + standIn.getPort(), null);
        network.responseDelay = 300;
        network.open(null);
        network.units[20] = CBusUnitSpecification.createUnit(network, 20, "DALI", "1.0", null);
        network.units[21] = CBusUnitSpecification.createUnit(network, 21, "DALI", "1.0", null);
        // The gateway tests below use this object directly to inspect its extended-parameter map.
        gateway = (CBusDaliGateway) network.units[20];
    }

    @AfterAll
    static void closeNetwork() throws Exception
    {
        network.close(null);
        standIn.close();
    }

    /**
     * The same level 9 is the caller's context and is also set on the response; finishCommand runs
     * before reading so that the whole reply is in the writer.
     */
    private static String dali(String arguments)
    {
        StringWriter out = new StringWriter();
        Response response = new Response(out);
        AccessContext context = new AccessContext(9);
        response.accessContext = context;
        new DaliCommand().execute(context, new StringTokenizer(arguments), response);
        response.finishCommand();
        return out.toString();
    }

    @Test
    void pagedRecallReadsGatewayMemory()
    {
        // 256 is $0100, the first version byte, so reading two bytes there gives 03 0C, which is 3
        // and 12 in hex.
        String out = dali("gateway paged_recall //DALINET/254/p/20 256 2");
        assertTrue(out.contains("Address$=0100"), out);
        assertTrue(out.contains("03 0C"), out);
    }

    @Test
    void pagedStoreWritesGatewayMemory()
    {
        // 2000 is $07D0, and the values 17, 34 and 51 are $11, $22 and $33, so reading three bytes
        // back at 2000 shows 11 22 33.
        String out = dali("gateway paged_store //DALINET/254/p/20 2000 17 34 51");
        assertTrue(out.contains("Address$=07D0"), out);
        assertTrue(dali("gateway paged_recall //DALINET/254/p/20 2000 3").contains("11 22 33"));
    }

    @Test
    void shortMapReadsTheLineTable()
    {
        // The reply names $1BC0 as the start of line B's table; with the memory all $FF, every
        // byte shows FF.
        String out = dali("gateway short_map //DALINET/254/p/20 B");
        assertTrue(out.contains("Address$=1BC0"), out);
        assertTrue(out.contains("FF FF FF FF  FF FF FF FF"), out);
    }

    @Test
    void extendedParametersAreStagedWrittenAndReadBack() throws Exception
    {
        // 0x0F20 is the primary address of object 0 on line B.
        dali("gateway set_extended_parameters //DALINET/254/p/20 3872 5");
        // At this point the value is only staged, so the gateway still reads $FF.
        assertTrue(dali("gateway primary_address //DALINET/254/p/20 B 0").contains("$FF"));
        String out = dali("gateway write_extended_parameters //DALINET/254/p/20");
        assertTrue(out.contains("completed"), out);
        // After the write, the gateway holds $05 and the map's target for 3872 is cleared to -1.
        assertTrue(dali("gateway primary_address //DALINET/254/p/20 B 0").contains("$05"));
        assertEquals(-1, gateway.getExtParamMap().getTargetValue(3872));
        // read_extended_parameters reads all 11120 bytes; the same reader over one block here.
        Response response = new Response(new StringWriter());
        response.accessContext = new AccessContext(9);
        gateway.getExtParamMap().syncRanges(new ClockFixListener(response), gateway,
                Arrays.asList(new ImmutablePair<Integer, Integer>(3872, 3884)));
        // 5 comes from the write, and 255 comes from the neighbouring byte, which was never
        // written and so keeps its $FF.
        assertEquals(5, gateway.getExtParamMap().getValue(3872));
        assertEquals(255, gateway.getExtParamMap().getValue(3873));
    }

    @Test
    void badArgumentsAreNamedAndRefused()
    {
        // 300 does not fit in a byte, and the error names the offending argument together with its
        // value.
        assertTrue(dali("gateway paged_store //DALINET/254/p/20 1000 1 300").contains("<value-1> (300)"));
        // Code 405 is expected both for address 11376 and for primary_address given object 97 and
        // an extra 77.
        assertTrue(dali("gateway set_extended_parameters //DALINET/254/p/20 11376 1").contains("405"));
        assertTrue(dali("gateway primary_address //DALINET/254/p/20 A 97 77").contains("405"));
    }

    @Test
    void sessionStagesExtendedParametersUntilRemoved()
    {
        assertTrue(dali("session create s1 //DALINET/254/p/20").contains("200"));
        // 300 7 8 stages 7 at 300 and 8 at 301, which shows as the target value at 301.
        assertTrue(dali("session set_ext_params s1 300 7 8").contains("200"));
        assertEquals(8, DaliSessionManager.getInstance().getSession("s1").getCdg().getExtParams().getTargetValue(301));
        // A set at 100 is refused, and the reply starts with 20: and names the first value.
        assertTrue(dali("session set_ext_params s1 100 1").contains("20: Failed set @ <value-0>"));
        assertTrue(dali("session remove s1").contains("200"));
        // Once removed, s1 is no longer known to the command.
        assertTrue(dali("session set_ext_params s1 300 1").contains("is not an active session"));
    }

    @Test
    void idReportsTheGatewayStatus()
    {
        StringWriter out = new StringWriter();
        Response response = new Response(out);
        // IdCommand is called directly at level 9, and the gateway's cdg_status attribute reports
        // status $00.
        new IdCommand().execute(new AccessContext(9), new StringTokenizer("//DALINET/254/p/20 cdg_status"), response);
        response.finishCommand();
        assertTrue(out.toString().contains("cdg_status=status=$00"), out.toString());
    }

    @Test
    void absentGatewayGivesNoResponse()
    {
        // Unit 21 never answers, so the reply carries code 522.
        String out = dali("gateway paged_recall //DALINET/254/p/21 256 2");
        assertTrue(out.contains("522"), out);
        assertTrue(out.contains("No response received"), out);
    }
}
