package hidden;

/* One read of the kill counter: the kills shown and the index of the event that was last when it was read. */
public final class KillEvent {

    private final int eventIndex;

    private final int kills;

    public KillEvent(final int vEventIndex, final int vKills) {
        eventIndex = vEventIndex;
        kills = vKills;
    }

    public final int getEventIndex() {
        return eventIndex;
    }

    public final int getKills() {
        return kills;
    }

}
