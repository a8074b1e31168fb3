/*
 * Keeps a concurrent map from session tag to DaliSession and offers create, lookup, remove and
 * summary listing over it. Creation uses putIfAbsent, so two callers racing on one tag cannot both
 * register a session. Lookups and removals go straight to the map. listSummaries walks the map and
 * flattens each session's project, gateways and units into DaliSessionSummary rows.
 */
package unnamed;

import com.brinono.cgate.cbus.dali.session.DaliSession;
import com.brinono.cgate.cbus.dali.session.DaliSessionSummary;
import com.brinono.cgate.cbus.dev.CBusDaliGateway;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.sys.ObjectSignature;
import com.brinono.cgate.tag.model.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.Pair;

public final class DaliSessionManager
{
    DaliSessionManager()
    {
    }

    public static DaliSessionManager getInstance()
    {
        return DaliSessionManagerHolder.instance();
    }

    /**
     * Public and mutable, so code outside this class can also add or remove registered sessions
     * directly.
     */
    public ConcurrentMap<String, DaliSession> sessions = new ConcurrentHashMap<>();

    private Pair<String, DaliSession> createTempSession(Project sourceProject)
    {

        DaliSession session = new DaliSession(sourceProject);
        final Random random = new Random();
        String pendingId = "temp-";
        // Each retry appends another random number to the id built so far rather than restarting
        // from the prefix; putIfAbsent both checks and claims the id in one atomic step.
        do
        {
            pendingId += Integer.toString(Math.abs(random.nextInt()));
        }
        while (sessions.containsKey(pendingId) || (sessions.putIfAbsent(pendingId, session)) != null);

        return Pair.of(pendingId, session);
    }

    public final DaliSession createSession(String sessionTag, Project sourceProject)
    {
        DaliSession session = new DaliSession(sourceProject);

        // When the tag is already in use, the existing session is kept, the new one is discarded
        // and null is returned.
        if ((sessions.putIfAbsent(sessionTag, session)) != null)
        {
            return null; // handle active unique identifier conflict
        }
        return session;
    }

    public final DaliSession removeSession(String sessionId)
    {
        return sessions.remove(sessionId);
    }

    public final DaliSession getSession(String sessionId)
    {
        return sessions.get(sessionId);
    }

    public final List<DaliSessionSummary> listSummaries()
    {
        List<DaliSessionSummary> perspectives = new ArrayList<>();
        // A missing project, gateway, unit or signature becomes an empty string, so every normal
        // row carries all six fields.
        sessions.forEach((sessionId, session) ->
        {
            if (session == null)
            {
                // should be an unlikely corner-case
                perspectives.add(new DaliSessionSummary(sessionId, null, null, null, null, null));
                return;
            }
            String projectName = (session.sourceProject != null) ? session.sourceProject.name : "";

            ManagedObject gateway = session.getSourceGateway();
            // Gateways are cast to CBusDaliGateway to reach their signature; any other
            // ManagedObject type would throw ClassCastException here.
            ObjectSignature gatewaySignature = ((gateway != null) ? ((CBusDaliGateway) gateway).signature : null);
            String gatewayTag = (gatewaySignature != null) ? gatewaySignature.getName() : "";

            Unit sourceUnit = session.getSourceUnit();
            String unitAddress = (sourceUnit != null) ? sourceUnit.getAddress() : "";

            ManagedObject targetGateway = session.getTargetGateway();
            ObjectSignature targetGatewaySignature = (targetGateway != null) ? ((CBusDaliGateway) targetGateway).signature : null;
            String targetGatewayTag = (targetGatewaySignature != null) ? targetGatewaySignature.getName() : "";

            Unit targetUnit = session.getTargetUnit();
            String targetUnitAddress = (targetUnit != null) ? targetUnit.getAddress() : "";

            perspectives.add(new DaliSessionSummary(
                    sessionId,
                    projectName,
                    gatewayTag,
                    unitAddress,
                    targetGatewayTag,
                    targetUnitAddress));
        });
        return perspectives;
    }


}
