/*
 * Scripts console sessions that check alliances from end to end. A leader sends an invite, and the
 * other side accepts by inviting back. The sessions also cover the refusals for a missing, own,
 * unknown or repeated target, damage blocked between allies, and the alliances menu behind the
 * head in slot 13.
 */
package me.example.civiliztions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AllianceTest extends ConsoleTestBase {

    @Test
    void inviteAcceptProtectAndUnally() throws Exception {
        // Cid is put into Rome by the console, so he is a member but not its leader. Bob's ally to
        // Rome counts as accepting, because Rome's invite to Sparta is already pending.
        String out = run("join Ann", "join Bob", "join Cid", "op Ann", "op Bob", "Ann /civ create Rome", "Bob /civ create Sparta",
                "console /civ chose Cid rome", "Ann /civ ally", "Ann /civ ally Atlantis", "Ann /civ ally rome", "Cid /civ ally sparta",
                "Ann /civ ally Sparta", "Ann /civ ally sparta", "Bob /civ ally Rome", "console /civ info rome", "hit Cid Bob",
                "Bob /civ ally rome", "Ann /civ unally sparta", "hit Cid Bob");
        expect(out, "[Ann] Usage: /civilizations ally <civilization>", "[Ann] Civilization not found!",
                "[Ann] You cannot ally with your own civilization!", "[Cid] Only the leader can manage alliances!",
                "[Ann] Alliance invite sent to sparta", "[Bob] You have received an alliance invite from Rome",
                "[Ann] You have already sent an alliance invite to sparta",
                "[Bob] You are now allied with rome", "[Ann] Sparta has accepted your alliance invite!", "[console] Alliances: sparta",
                "[Cid] You can't hurt members of allied civilizations!", "[server] the hit is cancelled",
                "[Bob] You are already allied with rome", "[Ann] Alliance with sparta has been removed.",
                "[Bob] Your alliance with Rome has been removed.", "[server] the hit goes through");
    }

    @Test
    void alliancesAndPendingInvitesAreKept() throws Exception {
        // This run ends with Rome and Sparta allied and Rome's invite to Athens still pending; the
        // next run reuses the same folder, as after a restart.
        run("join Ann", "join Bob", "join Dan", "op Ann", "op Bob", "op Dan", "Ann /civ create Rome", "Bob /civ create Sparta",
                "Dan /civ create Athens", "Ann /civ ally sparta", "Bob /civ ally rome", "Ann /civ ally athens");
        // Only Dan joins, so his accepting Rome's invite shows that a pending invite outlasts the
        // restart along with the alliance.
        String out = run("join Dan", "console /civ info sparta", "Dan /civ ally rome");
        expect(out, "[console] Alliances: rome", "[Dan] You are now allied with rome");
    }

    @Test
    void rightClickOnTheMenuHeadOpensTheAlliances() throws Exception {
        String out = run("join Ann", "join Bob", "join Dan", "op Ann", "op Bob", "op Dan", "Ann /civ create Rome", "Ann /civ myciv",
                "click Ann 13 right", "Bob /civ create Sparta", "Dan /civ create Athens", "Bob /civ ally rome", "Dan /civ ally rome",
                "Ann /civ ally sparta", "Ann /civ ally athens", "Ann /civ myciv", "click Ann 13 right", "click Ann 0", "Ann /civ myciv",
                "click Ann 13");
        String cancelled = "[server] the click is cancelled" + System.lineSeparator();
        // The first string needs the empty alliances menu, its cancelled click and Bob's next line
        // back to back, so an empty menu lists nothing. The second string needs the click on slot
        // 0 to open nothing before the main menu.
        expect(out, "[Ann] opens Rome Alliances" + System.lineSeparator() + cancelled + "[Bob] Civilization Sparta has been created!",
                "[Ann] opens Rome Alliances", cancelled + cancelled + "[Ann] opens Rome", "[Ann] opens Rome Members", "  0: Ann [Rank: Leader]");
        // Cuts from the last alliances menu to the next main menu; the separator keeps "Rome" from
        // matching "Rome Alliances" or "Rome Members". Slots are not checked, so the allies may
        // come in any order.
        String allies = out.substring(out.lastIndexOf("[Ann] opens Rome Alliances"), out.lastIndexOf("[Ann] opens Rome" + System.lineSeparator()));
        assertTrue(allies.contains(": Sparta []") && allies.contains(": Athens []"), allies);
    }
}
