/*
 * Each test stages bytes in a fresh DaliGatewayExtParamMap, calls updateDirtyFlags, then reads
 * getDirtyWriteChunks. That call returns a map from a start index, given by addressToIndex, to the
 * byte values written from that index on.
 */
package com.brinono.cgate.cbus.dali.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Which staged bytes of a DALI gateway's extended parameters become write chunks.
 */
class DaliGatewayExtParamMapTest
{
    @Test
    void knownByteBetweenTwoChangesIsRewrittenInOneChunk()
    {
        DaliGatewayExtParamMap map = new DaliGatewayExtParamMap();
        // Addresses 3872 and 3874 get targets, while 3873 only gets a known value through
        // setValue. The single chunk spans all three bytes: 5, 7, 9.
        map.setTargetValue(3872, 5);
        map.setValue(3873, 7);
        map.setTargetValue(3874, 9);
        map.updateDirtyFlags();
        Map<Integer, List<Integer>> chunks = map.getDirtyWriteChunks();
        assertEquals(1, chunks.size());
        assertEquals(Arrays.asList(5, 7, 9), chunks.get(DaliGatewayExtParamMap.addressToIndex(3872)));
    }

    @Test
    void unknownByteBetweenTwoChangesSplitsTheChunks()
    {
        DaliGatewayExtParamMap map = new DaliGatewayExtParamMap();
        // With 3873 never set, the gap splits the write into two chunks, and the second starts at
        // 3874 holding only 9.
        map.setTargetValue(3872, 5);
        map.setTargetValue(3874, 9);
        map.updateDirtyFlags();
        Map<Integer, List<Integer>> chunks = map.getDirtyWriteChunks();
        assertEquals(2, chunks.size());
        assertEquals(Arrays.asList(9), chunks.get(DaliGatewayExtParamMap.addressToIndex(3874)));
    }

    @Test
    void reservedAddressIsNeverWritten()
    {
        DaliGatewayExtParamMap map = new DaliGatewayExtParamMap();
        // A target at 557 produces no chunk at all after updateDirtyFlags.
        map.setTargetValue(557, 1);
        map.updateDirtyFlags();
        assertTrue(map.getDirtyWriteChunks().isEmpty());
    }
}
