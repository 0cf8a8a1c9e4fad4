/*
 * Lists the states a recording can be in and gives each a message string describing it.
 */
package hidden;

public enum RecordingState {
    NONE,
    WAITING_GAME_START,
    WAITING_PLAYER_TO_LAND,
    CANNOT_FIND_WINDOW,
    FINDING_MAP,
    CHROME,  
    STREAM_OFFLINE;


    /**
     * NONE and the default branch both return an empty string, so callers get empty text rather
     * than null.
     */
    public String getMessage() {
        switch (this) {
            case WAITING_GAME_START:
                return("Waiting for game to start");
            case WAITING_PLAYER_TO_LAND:
                return("Waiting for player to land to begin recording");
            case CANNOT_FIND_WINDOW:
                return("Unable to find active game window");
            case FINDING_MAP:
                return("Attempting to identify current map");
            case CHROME:
                return("Error: Chrome must be installed to use Stream/VOD capture");
            case STREAM_OFFLINE:
                return("Stream is offline or not playing apex");
            case NONE:
                return("");
            default:
                return("");
        }
    }
}
