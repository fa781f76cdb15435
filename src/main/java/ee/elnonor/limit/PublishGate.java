/*
 * Issues a random single-use ticket and later accepts it at most once, checking expiry, the saved
 * flag and the revision.
 */
package ee.elnonor.limit;

import java.util.UUID;

/** One-time ticket, valid for two minutes and bound to the identity it was issued for. */
final class PublishGate {
    private String ticket = "";
    private String credential = "";
    private long until;

    void clear() {
        ticket = "";
        credential = "";
    }

    String issue(String revision, long now) {
        if (revision == null || revision.isEmpty()) throw new IllegalArgumentException();
        credential = revision;
        until = now + 120_000;
        return ticket = UUID.randomUUID().toString();
    }

    boolean consume(String id, long now, boolean saved, String revision) {
        // A wrong id leaves the ticket in place. A matching id clears it whether or not it was
        // valid, so the same ticket fails on a second attempt.
        if (ticket.isEmpty() || !ticket.equals(id)) return false;
        boolean valid = saved && now <= until && credential.equals(revision);
        clear();
        return valid;
    }
}
