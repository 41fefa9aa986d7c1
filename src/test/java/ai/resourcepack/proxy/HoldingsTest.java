/*
 * Checks how Holdings turns the pack list a player should have into a plan of ids to remove and
 * packs to add, compared with what was last applied. The shared leading run of packs is kept, and
 * everything from the first difference is removed and sent again. Each test first plans from
 * nothing and applies that plan to set what is held, then plans a new list and compares the plan's
 * remove and add lists.
 */
package ai.resourcepack.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class HoldingsTest {

    private static final UUID PLAYER = UUID.randomUUID();
    /**
     * Each pack gets a random id and the SHA-1 of its own name, so A, B and C differ in both id
     * and hash.
     */
    private static final Wire.Pack A = pack("a");
    private static final Wire.Pack B = pack("b");
    private static final Wire.Pack C = pack("c");

    private final Holdings holdings = new Holdings();

    @Test
    void keepsTheCommonPrefixAndSendsEverythingFromTheFirstDifference() {
        holdings.applied(PLAYER, holdings.plan(PLAYER, List.of(A, B, C)));

        // Held A, B, C against wanted A, C, B: only A matches at the front, so the held B and C
        // are removed in held order and C, B are added in wanted order.
        Holdings.Plan plan = holdings.plan(PLAYER, List.of(A, C, B));
        assertEquals(List.of(B.id(), C.id()), plan.remove());
        assertEquals(List.of(C, B), plan.add());

        holdings.applied(PLAYER, plan);
        // Applying the plan makes the wanted list what is held, so planning the same list again
        // gives an empty plan.
        assertTrue(holdings.plan(PLAYER, List.of(A, C, B)).isEmpty());
    }

    @Test
    void aPackFromAnotherSourceIsSentAgain() {
        holdings.applied(PLAYER, holdings.plan(PLAYER, List.of(A, B)));
        // Same id and hash as A, with a different third field, so the lists differ at the first
        // pack: A and B are both removed and both sent again.
        Wire.Pack moved = new Wire.Pack(A.id(), A.sha1(), "elsewhere", null, 1);

        Holdings.Plan plan = holdings.plan(PLAYER, List.of(moved, B));
        assertEquals(List.of(A.id(), B.id()), plan.remove());
        assertEquals(List.of(moved, B), plan.add());
    }

    @Test
    void aLostPackIsPlannedAgainAlone() {
        holdings.applied(PLAYER, holdings.plan(PLAYER, List.of(A, B)));
        // Only B is dropped from what is held, which leaves A.
        holdings.lost(PLAYER, B.id());

        // Held A against wanted A, B: A is the common prefix, so nothing is removed and only B is
        // added.
        Holdings.Plan plan = holdings.plan(PLAYER, List.of(A, B));
        assertEquals(List.of(), plan.remove());
        assertEquals(List.of(B), plan.add());
    }

    private static Wire.Pack pack(String name) {
        return new Wire.Pack(UUID.randomUUID(), PackStore.sha1(name.getBytes()), name + ".zip", null, 1);
    }
}
