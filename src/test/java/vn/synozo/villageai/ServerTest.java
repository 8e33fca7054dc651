package vn.synozo.villageai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ExampleServer;
import standin.StandInEntity;
import standin.StandInPlayer;

/** Runs the plug-in on the example server in a fresh folder, as a player would use it. */
abstract class ServerTest {
    /**
     * A fresh folder per test, so no config or villages.yml carries over.
     */
    @TempDir File root;
    ExampleServer ex;
    StandInPlayer steve;

    /** Writes the YAML lines as config.yml if any, starts the server and waits for the villages to load. */
    void start(String... config) throws Exception {
        boot(config);
        awaitLoaded();
    }

    void boot(String... config) throws Exception {
        // Each argument is one YAML line, written before the server is built.
        if (config.length > 0) write("config.yml", String.join("\n", config));
        ex = new ExampleServer(root);
        steve = ex.player;
    }

    /** The main-thread restore has run: "starting fresh" alone is also logged by the async read before it. */
    void awaitLoaded() {
        tickUntil(() -> logged("Loaded ") || logged("No valid village data"));
    }

    @AfterEach
    void stop() {
        if (ex != null) ex.stop();
    }

    /** Runs a console line and returns what Steve was told meanwhile, without colour codes. */
    List<String> say(String line) {
        // Messages sent before this line are left out.
        int before = steve.messages.size();
        ex.run(line);
        return steve.messages.subList(before, steve.messages.size()).stream().map(ServerTest::plain).toList();
    }

    /**
     * Drops each section sign and the code after it: "§cNo permission." gives "No permission."
     */
    static String plain(String s) { return s.replaceAll("\u00a7.", ""); }

    String last() { return plain(steve.messages.get(steve.messages.size() - 1)); }

    void tickUntil(BooleanSupplier condition) {
        // Wall-clock bound: 2 s of 10 ms sleeps allows at most about 200 ticks.
        long end = System.currentTimeMillis() + 2000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ex.server.tick();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        assertTrue(condition.getAsBoolean(), "condition not reached within 2 s");
    }

    /**
     * Exact tick counts with no sleeping, for timing checks such as the 100-tick wave delay.
     */
    void ticks(int n) { for (int i = 0; i < n; i++) ex.server.tick(); }

    boolean logged(String part) { return ex.server.log.stream().anyMatch(l -> l.contains(part)); }

    VillageManager manager() { return VillageAIPlugin.getInstance().getVillageManager(); }

    /** The village at the world's centre (the player's first summons). */
    Village village() { return manager().getNearestVillage(steve.getLocation()); }

    StandInEntity entity(int id) {
        // Null when no entity has that id.
        return ex.world.getEntities().stream().filter(e -> e.getEntityId() == id).findFirst().orElse(null);
    }

    List<StandInEntity> all(String type) {
        return ex.world.getEntities().stream().filter(e -> e.getType().name().equals(type)).toList();
    }

    int count(Material m) {
        int n = 0;
        // Sums every stack of the material; empty slots are null.
        for (ItemStack s : steve.getInventory().getContents()) if (s != null && s.getType() == m) n += s.getAmount();
        return n;
    }

    File data(String name) { return new File(root, "plugins/VillageAI/" + name); }

    String read(String name) throws IOException { return Files.readString(data(name).toPath()); }

    void write(String name, String text) throws IOException {
        // The plug-in folder may not exist yet when a test writes before starting.
        data(name).getParentFile().mkdirs();
        Files.writeString(data(name).toPath(), text);
    }
}
