/*
 * Maps each supported map constant to a readable display name, a short identifier string and
 * resource paths for four map images, and parses names and identifiers back into constants. Every
 * lookup is a switch over all seven constants, so adding a constant means extending each switch;
 * the instance methods fall to their null default for any constant left out.
 */
package hidden;

public enum MapName {
    BROKENMOON,
    WORLDSEDGE,
    STORMPOINT,
    /**
     * Shares its display name and every image path with STORMPOINT; getIdentifier is the only
     * lookup that tells the two apart.
     */
    STORMPOINT_19,
    OLYMPUS,
    KINGSCANYON,
    DISTRICT;

    public String getDisplayName() {
        switch (this) {
            case BROKENMOON:
                return "Broken Moon";
            case WORLDSEDGE:
                return "World's Edge";
            case STORMPOINT:
                return "Storm Point";
            // Same text as STORMPOINT, so passing this result to fromDisplayName yields
            // STORMPOINT, not STORMPOINT_19.
            case STORMPOINT_19:
                return "Storm Point";
            case OLYMPUS:
                return "Olympus";
            case KINGSCANYON:
                return "Kings Canyon";
            case DISTRICT:
                return "E-District";
            // Reached only by a constant not listed above; all seven current constants are
            // covered.
            default:
                return(null);
        }
    }

    public String getIdentifier() {
        switch (this) {
            case BROKENMOON:
                return "BrokenMoon";
            case WORLDSEDGE:
                return "WorldsEdge";
            case STORMPOINT:
                return "Stormpoint";
            case STORMPOINT_19:
                return "Stormpoint19";
            case OLYMPUS:
                return "Olympus";
            case KINGSCANYON:
                return "KingsCanyon";
            case DISTRICT:
                return "District";
            default:
                return(null);
        }
    }

    /**
     * Inverse of getIdentifier, matched case-sensitively; an unknown string gives null, and a null
     * argument throws NullPointerException because a switch on a null String does. Every
     * identifier round-trips, e.g. fromIdentifier(STORMPOINT_19.getIdentifier()) returns
     * STORMPOINT_19.
     */
    public static MapName fromIdentifier(String identifer) {
        switch (identifer) {
            case "BrokenMoon":
                return BROKENMOON;
            case "WorldsEdge":
                return WORLDSEDGE;
            case "Stormpoint":
                return STORMPOINT;
            case "Stormpoint19":
                return STORMPOINT_19;
            case "Olympus":
                return OLYMPUS;
            case "KingsCanyon":
                return KINGSCANYON;
            case "District":
                return DISTRICT;
            default:
                return null;
        }
    }

    /**
     * Matches exact display text; unknown text gives null and null input throws
     * NullPointerException. "Storm Point 19" is the only text that returns STORMPOINT_19, and
     * getDisplayName never produces it.
     */
    public static MapName fromDisplayName(String displayName) {
        switch (displayName) {
            case "Broken Moon":
                return BROKENMOON;
            case "World's Edge":
                return WORLDSEDGE;
            case "Storm Point":
                return STORMPOINT;
            case "Storm Point 19":
                return STORMPOINT_19;
            case "Olympus":
                return OLYMPUS;
            case "Kings Canyon":
                return KINGSCANYON;
            case "E-District":
                return DISTRICT;
            default:
                return null;
        }
    }

    /**
     * Both Storm Point constants resolve to the Stormpoint19 files here and in every other image
     * getter.
     */
    public String getBlackWhiteImage() {
        switch (this) {
            case BROKENMOON:
                return "/maps/BrokenMoonBW.png";
            case WORLDSEDGE:
                return "/maps/WorldsEdgeBW.png";
            case STORMPOINT:
                return "/maps/Stormpoint19BW.png";
            case STORMPOINT_19:
                return "/maps/Stormpoint19BW.png";
            case OLYMPUS:
                return "/maps/OlympusBW.png";
            case KINGSCANYON:
                return "/maps/KingsCanyonBW.png";
            case DISTRICT:
                return "/maps/DistrictBW.png";
            default:
                return(null);
        }
    }    
    public String getBeaconAllowedImage() {
        switch (this) {
            case BROKENMOON:
                return "/maps/BrokenMoonBeaconAllowed.png";
            case WORLDSEDGE:
                return "/maps/WorldsEdgeBeaconAllowed.png";
            case STORMPOINT:
                return "/maps/Stormpoint19BeaconAllowed.png";
            case STORMPOINT_19:
                return "/maps/Stormpoint19BeaconAllowed.png";
            case OLYMPUS:
                return "/maps/OlympusBeaconAllowed.png";
            case KINGSCANYON:
                return "/maps/KingsCanyonBeaconAllowed.png";
            case DISTRICT:
                return "/maps/DistrictBeaconAllowed.png";
            default:
                return(null);
        }
    }

    public String getRcAllowedImage() {
        switch (this) {
            case BROKENMOON:
                return "/maps/BrokenMoonRCAllowed.png";
            case WORLDSEDGE:
                return "/maps/WorldsEdgeRCAllowed.png";
            case STORMPOINT:
                return "/maps/Stormpoint19RCAllowed.png";
            case STORMPOINT_19:
                return "/maps/Stormpoint19RCAllowed.png";
            case OLYMPUS:
                return "/maps/OlympusRCAllowed.png";
            case KINGSCANYON:
                return "/maps/KingsCanyonRCAllowed.png";
            case DISTRICT:
                return "/maps/DistrictRCAllowed.png";
            default:
                return(null);
        }
    }

    /**
     * Base map image; the other getters use the same /maps/<name> stem with BW, BeaconAllowed or
     * RCAllowed appended.
     */
    public String getImage() {
        switch (this) {
            case BROKENMOON:
                return "/maps/BrokenMoon.png";
            case WORLDSEDGE:
                return "/maps/WorldsEdge.png";
            case STORMPOINT:
                return "/maps/Stormpoint19.png";
            case STORMPOINT_19:
                return "/maps/Stormpoint19.png";
            case OLYMPUS:
                return "/maps/Olympus.png";
            case KINGSCANYON:
                return "/maps/KingsCanyon.png";
            case DISTRICT:
                return "/maps/District.png";
            default:
                return(null);
        }
    }
}
