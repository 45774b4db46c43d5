// Stand-in for Origins999's API, written for this plug-in: the origins a player can choose.
package com.origins999;

public class Origins {
    public static class Origin {
        private final String name;

        public Origin(String name) {
            this.name = name;
        }

        public String getName() { return name; }
    }
}
