// Stand-in for Origins999's API, written for this plug-in: what it knows of a player.
package com.origins999;

public class Data {
    public static class PlayerData {
        private final String origin;

        public PlayerData(String origin) {
            this.origin = origin;
        }

        public boolean hasChosenOrigin() { return origin != null && !origin.isEmpty(); }
        public String getOrigin() { return origin; }
    }
}
