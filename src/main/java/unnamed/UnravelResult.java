package unnamed;

import com.brinono.cgate.cbus.core.CBusNetworkUnraveller;

import java.util.ArrayList;

/**
 * The moves one step of an unravel made and the moves it left pending.
 */
public class UnravelResult {
    public final ArrayList<UnitMove> moves = new ArrayList<UnitMove>();
    public final ArrayList<UnitMove> pendingMoves = new ArrayList<UnitMove>();
    /** Nothing answered at the address a brute-force step tried. */
    public boolean noUnitFound;

    public UnravelResult(CBusNetworkUnraveller unraveller) {
    }

    public final void addMove(UnitMove move) {
        moves.add(move);
    }

    /**
     * The other result's moves and pending moves are appended after this one's. Only the two lists
     * are combined; noUnitFound keeps this result's value.
     */
    public final void merge(UnravelResult other) {
        moves.addAll(other.moves);
        pendingMoves.addAll(other.pendingMoves);
    }
}
