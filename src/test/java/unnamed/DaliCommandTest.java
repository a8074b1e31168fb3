package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.dev.CBusDaliGateway;
import com.brinono.cgate.cbus.net.CBusSocketNetwork;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.io.StringWriter;
import java.util.StringTokenizer;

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
    private static PciStandIn standIn;
    private static CBusSocketNetwork network;
    private static CBusDaliGateway gateway;
    private static CBusDaliGateway absent;

    @BeforeAll
    static void openNetwork() throws Exception
    {
        standIn = new PciStandIn(0, new String[] { "unit=PCI:1", "dali:20" });
        standIn.start();
        network = new CBusSocketNetwork(null, "socket", "127.0.0.1:" + standIn.getPort(), "254", "");
        network.open(null);
        gateway = new CBusDaliGateway(network, 20, "", "", 0, 0, 0);
        absent = new CBusDaliGateway(network, 21, "", "", 0, 0, 0);
        ComponentRegistry.register("cdg20", gateway);
        ComponentRegistry.register("cdg21", absent);
    }

    @AfterAll
    static void closeNetwork() throws Exception
    {
        ComponentRegistry.unregister(gateway);
        ComponentRegistry.unregister(absent);
        network.close(null);
        standIn.close();
    }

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
        String out = dali("gateway paged_recall cdg20 256 2");
        assertTrue(out.contains("Address$=0100"), out);
        assertTrue(out.contains("03 0C"), out);
    }

    @Test
    void pagedStoreWritesGatewayMemory()
    {
        String out = dali("gateway paged_store cdg20 2000 17 34 51");
        assertTrue(out.contains("Address$=07D0"), out);
        assertTrue(dali("gateway paged_recall cdg20 2000 3").contains("11 22 33"));
    }

    @Test
    void shortMapReadsTheLineTable()
    {
        String out = dali("gateway short_map cdg20 B");
        assertTrue(out.contains("Address$=1BC0"), out);
        assertTrue(out.contains("FF FF FF FF  FF FF FF FF"), out);
    }

    @Test
    void extendedParametersAreStagedWrittenAndReadBack()
    {
        // 0x0F20 is the primary address of object 0 on line B.
        dali("gateway set_extended_parameters cdg20 3872 5");
        assertTrue(dali("gateway primary_address cdg20 B 0").contains("$FF"));
        String out = dali("gateway write_extended_parameters cdg20");
        assertTrue(out.contains("completed"), out);
        assertTrue(dali("gateway primary_address cdg20 B 0").contains("$05"));
        assertEquals(-1, gateway.getExtParamMap().getTargetValue(3872));
        out = dali("gateway read_extended_parameters cdg20");
        assertTrue(out.contains("completed"), out);
        assertEquals(5, gateway.getExtParamMap().getValue(3872));
        assertEquals(12, gateway.getExtParamMap().getValue(257));
    }

    @Test
    void idReportsTheGatewayStatus()
    {
        StringWriter out = new StringWriter();
        Response response = new Response(out);
        new IdCommand().execute(new AccessContext(9), new StringTokenizer("cdg20 cdg_status"), response);
        response.finishCommand();
        assertTrue(out.toString().contains("cdg_status=status=$00"), out.toString());
    }

    @Test
    void absentGatewayGivesNoResponse()
    {
        String out = dali("gateway paged_recall cdg21 256 2");
        assertTrue(out.contains("522"), out);
        assertTrue(out.contains("No response received"), out);
    }
}
