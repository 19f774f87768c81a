/*
 * Checks a byte queue that keeps pushed chunks in order and hands them back joined on pull: a max
 * of zero takes every queued byte, a positive max takes that many and leaves the rest queued in
 * order, and pulling from an empty queue gives null.
 */
package viscount;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SerialRecvQueueTest {

    SerialRecvQueue q = new SerialRecvQueue();

    @Test
    void chunksAreJoinedInOrderAndCounted() {
        q.pushData(new byte[] {1, 2});
        q.pushData(new byte[] {3});
        q.pushData(new byte[] {4, 5, 6});
        assertEquals(6, q.getByteCount());
        // nextChunkSize reports only the first chunk's length, 2, not the 6 bytes queued in all.
        assertEquals(2, q.nextChunkSize());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, q.pullData(0));
        assertTrue(q.isEmpty());
        assertEquals(0, q.getByteCount());
        assertNull(q.pullData(0));
    }

    @Test
    void maxCutsTheJoinAndWhatIsLeftStaysQueuedInOrder() {
        q.pushData(new byte[] {1, 2, 3});
        q.pushData(new byte[] {4, 5, 6});
        q.pushData(new byte[] {7});
        assertArrayEquals(new byte[] {1, 2, 3, 4}, q.pullData(4));
        assertEquals(3, q.getByteCount());
        assertArrayEquals(new byte[] {5, 6, 7}, q.pullData(0));
        q.pushData(new byte[] {1, 2, 3, 4, 5});
        assertArrayEquals(new byte[] {1, 2}, q.pullData(2));
        assertEquals(3, q.getByteCount());
        assertArrayEquals(new byte[] {3, 4, 5}, q.pullData(0));
        assertTrue(q.isEmpty());
    }
}
