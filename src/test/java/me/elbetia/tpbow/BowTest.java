/*
 * Tests the plug-in end to end. Each test packs the compiled classes into a fresh jar, loads and
 * enables it, then fires join and arrow-hit events through the plug-in manager and checks players,
 * inventories, the captured log and queued tasks. Class setup installs one server whose logger
 * feeds the shared log list. Its scheduler records each delayed task with its delay instead of
 * running it, and run replays those tasks by delay, so each test decides when delayed work
 * happens. Expected texts are built from config.yml in the classes directory.
 */
package me.elbetia.tpbow;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitScheduler;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads the plug-in from a jar through Bukkit's own plug-in manager and loader, as the server
 * does; only the server, its scheduler, players and arrows are stand-ins.
 */
public class BowTest {
	/**
	 * The "classes" system property must name the compiled output directory, which holds
	 * config.yml and the plug-in classes.
	 */
	static final Path CLASSES = Paths.get(System.getProperty("classes"));
	/**
	 * RETURNS_MOCKS answers unstubbed calls with generated objects where it can, so Bukkit code
	 * reached during loading does not stop on null results.
	 */
	static final Server server = mock(Server.class, RETURNS_MOCKS);
	static final BukkitScheduler scheduler = mock(BukkitScheduler.class);
	/**
	 * Static and shared across tests; enable clears it before each test.
	 */
	static final List<String> log = new ArrayList<String>();
	static YamlConfiguration defaults;

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	PluginManager manager;
	Plugin plugin;
	/**
	 * Kept parallel with tasks: index i of one belongs to index i of the other, which run relies
	 * on.
	 */
	final List<Long> delays = new ArrayList<Long>();
	final List<Runnable> tasks = new ArrayList<Runnable>();

	@BeforeClass
	public static void host() {
		when(server.getLogger()).thenReturn(Logger.getLogger("Minecraft"));
		when(server.getScheduler()).thenReturn(scheduler);
		when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
		// Bukkit keeps a single server and refuses to replace it, so this happens once per class.
		Bukkit.setServer(server);
		Logger.getLogger("Minecraft").addHandler(new Handler() {
			public void publish(LogRecord r) { log.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		defaults = YamlConfiguration.loadConfiguration(CLASSES.resolve("config.yml").toFile());
	}

	@Before
	public void enable() throws Exception {
		// Clearing keeps each test's log assertions limited to its own lines.
		log.clear();
		File jar = folder.newFile("tpbow.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(CLASSES)) {
			// The cast turns the stream's iterator method into an Iterable so for-each can walk
			// it.
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Jar entry names need '/', while relativize yields the platform separator.
				out.putNextEntry(new JarEntry(CLASSES.relativize(f).toString().replace('\\', '/')));
				Files.copy(f, out);
			}
		}
		// A new manager per test loads a fresh plug-in instance from the new jar.
		manager = new SimplePluginManager(server, new SimpleCommandMap(server));
		manager.registerInterface(JavaPluginLoader.class);
		when(server.getPluginManager()).thenReturn(manager);
		// Nothing runs here; the task and delay are stored and the returned id counts up from 1.
		when(scheduler.scheduleSyncDelayedTask(any(Plugin.class), any(BukkitRunnable.class), anyLong())).thenAnswer(i -> {
			tasks.add(i.getArgument(1));
			delays.add(i.getArgument(2));
			return tasks.size();
		});
		plugin = manager.loadPlugin(jar);
		manager.enablePlugin(plugin);
	}

	@After
	public void unregister() {
		// Handler lists are static, so without this the listeners of earlier tests' plug-ins would
		// also receive later events.
		HandlerList.unregisterAll();
	}

	@Test
	public void enablesWritesConfigAndLogsStartAndStop() {
		assertTrue(plugin.isEnabled());
		assertFalse(HandlerList.getRegisteredListeners(plugin).isEmpty());
		File written = new File(folder.getRoot(), "tpbow/config.yml");
		// Only the key sets are compared, nested keys included.
		assertEquals(defaults.getKeys(true), YamlConfiguration.loadConfiguration(written).getKeys(true));
		assertTrue(log.contains("tpbow Version: 1.0 is now enabled!"));
		manager.disablePlugin(plugin);
		assertTrue(log.contains("tpbow Version: 1.0 is now disabled!"));
	}

	@Test
	public void joinKitFollowsPermissionAndUserBowSetting() {
		Player donor = player(true, null);
		manager.callEvent(new PlayerJoinEvent(donor, null));
		verify(donor.getInventory()).setItem(0, bow("DonorBow.DisplayName"));
		verify(donor.getInventory()).setItem(9, new ItemStack(Material.ARROW));

		Player user = player(false, null);
		manager.callEvent(new PlayerJoinEvent(user, null));
		verify(user.getInventory()).setItem(0, bow("UserBow.DisplayName"));
		verify(user.getInventory()).setItem(9, new ItemStack(Material.ARROW));

		// Changing the config after enabling affects the next join.
		plugin.getConfig().set("UserBow.Enabled", false);
		Player none = player(false, null);
		manager.callEvent(new PlayerJoinEvent(none, null));
		verifyNoInteractions(none.getInventory());
	}

	@Test
	public void donorBowTeleportsThenCoolsDown() {
		ItemStack hand = bow("DonorBow.DisplayName");
		// The 20-tick task is expected to reset this durability from 30 to 0.
		hand.setDurability((short) 30);
		Player p = player(true, hand);
		Location at = new Location(null, 10, 200, 10);
		assertTrue(hit(p, at));
		verify(p).teleport(at);
		// One hit queues two tasks in this order: 20 ticks, then the 100-tick cooldown.
		assertEquals(Arrays.asList(20L, 100L), delays);
		run(20L);
		assertEquals(0, hand.getDurability());

		// A false result means the arrow was not removed, so the hit was refused.
		assertFalse(hit(p, at));
		verify(p).sendMessage(message("Messages.DonorCooldownMsg"));
		verify(p, times(1)).teleport(any(Location.class));

		// Running the 100-tick task ends the cooldown, sends the expiry message and gives the
		// arrow back in slot 9.
		run(100L);
		verify(p).sendMessage(message("Messages.CooldownExpireMsg"));
		verify(p.getInventory()).setItem(9, new ItemStack(Material.ARROW));
		assertTrue(hit(p, at));
		verify(p, times(2)).teleport(at);
	}

	@Test
	public void userBowTeleportsBelowMaxYAndCoolsDownAboveIt() {
		Player p = player(false, bow("UserBow.DisplayName"));
		// 127.5 lies just below the 128 height where teleporting stops.
		Location low = new Location(null, 0, 127.5, 0);
		assertTrue(hit(p, low));
		verify(p).teleport(low);
		assertEquals(Arrays.asList(20L, 300L), delays);
		assertFalse(hit(p, low));
		verify(p).sendMessage(message("Messages.UserCooldownMsg"));
		run(20L);
		run(300L);
		verify(p).sendMessage(message("Messages.CooldownExpireMsg"));
		verify(p.getInventory()).setItem(9, new ItemStack(Material.ARROW));

		// At 128 the arrow is still removed and a message is sent, but there is no teleport and no
		// task is queued, and the next hit is still refused with the cooldown message.
		assertTrue(hit(p, new Location(null, 0, 128, 0)));
		verify(p).sendMessage(text("Messages.UserTooHighY"));
		verify(p, times(1)).teleport(any(Location.class));
		assertEquals(Arrays.asList(20L, 300L), delays);
		assertFalse(hit(p, low));
		verify(p, times(2)).sendMessage(message("Messages.UserCooldownMsg"));
	}

	@Test
	public void otherArrowsAndBowsAreLeftAlone() {
		Location at = new Location(null, 0, 64, 0);
		ItemStack unnamed = new ItemStack(Material.BOW);
		// Infinity is present but there is no display name, so the bow should not count.
		unnamed.addUnsafeEnchantment(Enchantment.ARROW_INFINITE, 1);
		Player plain = player(false, unnamed);
		Player donorWithUserBow = player(true, bow("UserBow.DisplayName"));
		// A shooter that is not a player.
		assertFalse(hit(mock(LivingEntity.class), at));
		assertFalse(hit(plain, at));
		assertFalse(hit(donorWithUserBow, at));
		verify(plain, never()).teleport(any(Location.class));
		verify(donorWithUserBow, never()).teleport(any(Location.class));
		assertTrue(tasks.isEmpty());
	}

	/**
	 * A random UUID gives every player its own cooldown state; the permission answer decides donor
	 * status, and hand may be null.
	 */
	Player player(boolean donor, ItemStack hand) {
		Player p = mock(Player.class);
		when(p.getUniqueId()).thenReturn(UUID.randomUUID());
		when(p.hasPermission(defaults.getString("DonorBow.Permission"))).thenReturn(donor);
		when(p.getInventory()).thenReturn(mock(PlayerInventory.class));
		when(p.getItemInHand()).thenReturn(hand);
		return p;
	}

	ItemStack bow(String nameKey) {
		ItemStack bow = new ItemStack(Material.BOW);
		ItemMeta meta = bow.getItemMeta();
		meta.setDisplayName(text(nameKey));
		bow.setItemMeta(meta);
		return bow;
	}

	String text(String key) {
		// Expected text has its '&' colour codes translated.
		return ChatColor.translateAlternateColorCodes('&', defaults.getString(key));
	}

	String message(String key) {
		// Builds the prefix, a space, then the message.
		return text("General.Prefix") + " " + text(key);
	}

	/** Fires an arrow hit; the arrow is a proxy since Projectile declares getShooter twice. */
	boolean hit(Object shooter, Location at) {
		// A one-element array lets the lambda record the removal.
		boolean[] removed = {false};
		Arrow arrow = (Arrow) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Arrow.class}, (proxy, m, args) -> {
			switch (m.getName()) {
				case "getShooter": return shooter;
				case "getLocation": return at;
				case "getType": return EntityType.ARROW;
				case "remove": removed[0] = true; return null;
				default: return null;
			}
		});
		manager.callEvent(new ProjectileHitEvent(arrow));
		// Bukkit logs "Could not pass event" when a listener throws, so this turns a swallowed
		// listener exception into a test failure.
		assertFalse(log.stream().anyMatch(line -> line.startsWith("Could not pass event")));
		return removed[0];
	}

	void run(long delay) {
		// Runs every recorded task with this delay in queue order, removing it from both lists at
		// the same index and looking the index up again after each removal; for delays [20, 100],
		// run(20) runs the first task and leaves [100].
		for (int i = delays.indexOf(delay); i >= 0; i = delays.indexOf(delay)) {
			delays.remove(i);
			tasks.remove(i).run();
		}
	}
}
