package ai.resourcepack.proxy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What each player has actually been sent, and what one stack adds to it.
 *
 * <p>Keyed by the pack's id, in the order the packs were sent, and compared by
 * the source each pack was sent from too.
 */
public final class Holdings {

    /**
     * What to remove from and add to a player for one incoming stack.
     */
    public record Plan(List<UUID> remove, List<Wire.Pack> add) {

        public boolean isEmpty() {
            return remove.isEmpty() && add.isEmpty();
        }
    }

    private final Map<UUID, LinkedHashMap<UUID, String>> held = new ConcurrentHashMap<>();

    /**
     * Works out what to send, without sending anything.
     *
     * <p>Packs the player already holds at the start of the wanted stack, in the
     * same order and from the same source, are kept. From the first difference
     * on, the held packs are removed and the wanted ones sent again; held packs
     * that are no longer wanted are removed too.
     */
    public Plan plan(UUID player, List<Wire.Pack> wanted) {
        // A player with no record plans against an empty map; nothing is stored until applied.
        LinkedHashMap<UUID, String> mine;
        LinkedHashMap<UUID, String> live = held.getOrDefault(player, new LinkedHashMap<>());
        // Copied under the lock its writers take, so the plan is made from one consistent state.
        synchronized (live) {
            mine = new LinkedHashMap<>(live);
        }
        List<UUID> remove = new ArrayList<>();
        List<UUID> wantedIds = new ArrayList<>();
        for (Wire.Pack pack : wanted) {
            wantedIds.add(pack.id());
        }
        // Held packs absent from the new stack are removed whatever their position.
        for (UUID id : mine.keySet()) {
            if (!wantedIds.contains(id)) remove.add(id);
        }
        List<UUID> kept = new ArrayList<>();
        for (var entry : mine.entrySet()) {
            if (wantedIds.contains(entry.getKey())) kept.add(entry.getKey());
        }
        // Counts the common prefix: same id at the same position and the same source it was sent
        // from.
        int same = 0;
        while (same < wanted.size() && same < kept.size()
                && kept.get(same).equals(wanted.get(same).id())
                && wanted.get(same).source().equals(mine.get(kept.get(same)))) {
            same++;
        }
        // Everything from the first difference on is sent again, even packs the player already
        // holds, so the client keeps the wanted order.
        List<Wire.Pack> add = new ArrayList<>(wanted.subList(same, wanted.size()));
        // Held packs past the prefix are removed before being re-added, so they end up in the new
        // order.
        for (int i = same; i < kept.size(); i++) {
            remove.add(kept.get(i));
        }
        return new Plan(remove, add);
    }

    /** Records a plan as sent to the player. */
    public void applied(UUID player, Plan plan) {
        var mine = held.computeIfAbsent(player, k -> new LinkedHashMap<>());
        // The per-player map is a plain LinkedHashMap; every writer locks it, and plan copies it
        // under the same lock.
        synchronized (mine) {
            for (UUID id : plan.remove()) {
                mine.remove(id);
            }
            for (Wire.Pack pack : plan.add()) {
                // Removing first moves a re-sent pack to the end of the insertion order instead of
                // keeping its old slot.
                mine.remove(pack.id());
                mine.put(pack.id(), pack.source());
            }
        }
    }

    /** Called from the failure callback of a pack this proxy believed it sent. */
    public void lost(UUID player, UUID pack) {
        var mine = held.get(player);
        if (mine != null) {
            synchronized (mine) {
                mine.remove(pack);
            }
        }
    }

    public void forget(UUID player) {
        held.remove(player);
    }
}
