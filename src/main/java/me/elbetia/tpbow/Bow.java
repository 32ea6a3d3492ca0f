package me.elbetia.tpbow;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * A plugin that teleports a player to where their arrow lands when it was shot from a bow with the
 * donor or user display name, then applies a per-player cooldown.
 */
public class Bow extends JavaPlugin implements Listener {
	
	
	//The information from the plugin.yml file.
	PluginDescriptionFile pdfFile = this.getDescription();
		
		//This is informing the logger
	public final Logger logger = Logger.getLogger("Minecraft");
	Plugin bow = this;
	
	
	/**
	 * This registers this class as the event listener and writes the default config to disk if it
	 * is missing.
	 */
	public void onEnable(){
		//This is simply used to register events.
		Bukkit.getPluginManager().registerEvents(this, this);
		//Loading the config
		getConfig().options().copyDefaults(true);
		saveConfig();	
		logger.info(pdfFile.getName() + " Version: " + pdfFile.getVersion() + " is now enabled!");
	}
	public void onDisable(){
		logger.info(pdfFile.getName() + " Version: " + pdfFile.getVersion() + " is now disabled!");
	}
	
	
	/**
	 * These field initializers run when the plugin object is constructed, which is before
	 * onEnable, so the values come from the config as loaded at that point and are not re-read
	 * later.
	 */
	String nPrefix = bow.getConfig().getString("General.Prefix");
	String prefix = ChatColor.translateAlternateColorCodes('&', nPrefix);
	String nUserDisplay = bow.getConfig().getString("UserBow.DisplayName");
	String userDisplay = ChatColor.translateAlternateColorCodes('&', nUserDisplay);
	String nDonorCooldownMsg = bow.getConfig().getString("Messages.DonorCooldownMsg");
	String donorCooldownMsg = ChatColor.translateAlternateColorCodes('&', nDonorCooldownMsg);
	String nUserCooldownMsg = bow.getConfig().getString("Messages.UserCooldownMsg");
	String userCooldownMsg = ChatColor.translateAlternateColorCodes('&', nUserCooldownMsg);
	String nDonorDisplay = bow.getConfig().getString("DonorBow.DisplayName");
	String donorDisplay = ChatColor.translateAlternateColorCodes('&', nDonorDisplay);
	String nExpireMsg = bow.getConfig().getString("Messages.CooldownExpireMsg");
	String expireMsg = ChatColor.translateAlternateColorCodes('&', nExpireMsg);
	String nTooHigh = bow.getConfig().getString("Messages.UserTooHighY");
	String tooHighMsg = ChatColor.translateAlternateColorCodes('&', nTooHigh);
	String donorPerm = bow.getConfig().getString("DonorBow.Permission");
	
	/**
	 * Cooldowns are given in seconds and the scheduler counts ticks, so each is multiplied by 20
	 * below; a value of 5 gives a delay of 100 ticks.
	 */
	int donorCTime = bow.getConfig().getInt("TimingsInSeconds.DonorCooldownTime");
	int userCTime = bow.getConfig().getInt("TimingsInSeconds.UserCooldownTime");
	int userMaxY = bow.getConfig().getInt("UserBow.MaxY");
	
	//These hold the UUIDs of players who are on cooldown.
	final ArrayList<String> donorCooldown = new ArrayList<String>();
	/**
	 * Entries are UUID strings. Only the delayed tasks scheduled on a hit remove them.
	 */
	final ArrayList<String> userCooldown = new ArrayList<String>();
	
	
	
	/**
	 * Only arrows shot by a player holding a bow with a display name are handled. Donor-permission
	 * holders only match the donor name, and everyone else only matches the user name. Names are
	 * compared without regard to case.
	 */
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onProjectileHitEvent(ProjectileHitEvent e){
		
		//Check if entity is an arrow
		if (e.getEntityType() == EntityType.ARROW){
			//Only arrows shot by players are handled
			if (!(e.getEntity().getShooter() instanceof Player)){
				return;
			}
			// This single arrow is put into slot 9 when the cooldown ends, replacing whatever is
			// in that slot.
			ItemStack arrowStuff = new ItemStack(Material.ARROW);
			//Turning the shooter from an "Entity" to a player.
			//You can get the UUID from the player object (player.getUniqueID().toString()
			Player p = (Player) e.getEntity().getShooter();
			//Turning em into a projectile
			Projectile arrow = e.getEntity();
			//This is just to simply get rid of a long piece of text.
			Location arrowLoc = arrow.getLocation();
			
			//We are making sure the player is actually holding a named bow
			if (p.getItemInHand().getType() == Material.BOW && p.getItemInHand().hasItemMeta() && p.getItemInHand().getItemMeta().hasDisplayName()){
				
				//Donor Option
				//Check if player has the donor permission
				if (p.hasPermission(donorPerm)){
					
					//Check if the display name of the item in the player's hand is 
					//Equal to the donor display
					if (p.getItemInHand().getItemMeta().getDisplayName().toLowerCase().equalsIgnoreCase(donorDisplay.toLowerCase())){

						// A player still on cooldown only gets the message; the arrow stays where
						// it landed and no teleport happens.
						if (donorCooldown.contains(p.getUniqueId().toString())){
							p.sendMessage(prefix + " " + donorCooldownMsg);
							return;
						}
						// The UUID is added before teleporting, and a task scheduled donorCTime *
						// 20 ticks later removes it, so each player can have at most one donor
						// teleport per cooldown.
						if (!donorCooldown.contains(p.getUniqueId().toString())){
							//Putting their UUID on cooldown
							donorCooldown.add(p.getUniqueId().toString());
							//Teleporting them to the location
							p.teleport(arrowLoc);
							//Playing the effects
							p.playEffect(p.getLocation(), Effect.MOBSPAWNER_FLAMES, 10);
							//Playing the sound
							p.playSound(p.getLocation(), Sound.LEVEL_UP, 1, 1);
							//Removing the arrow
							arrow.remove();
							//Repairing the item in the players hand (bow).
							getServer().getScheduler().scheduleSyncDelayedTask(this, new BukkitRunnable() {	
								@Override
								public void run(){
									// This runs 20 ticks (one second) after the hit and resets the
									// durability of whatever item is in the hand at that moment.
									p.getItemInHand().setDurability((short) 0);	
								}
							}, 20L);
							
							//Removing them from the cooldown
							Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new BukkitRunnable() {
							//You start the runnable with a run method						
							@Override
							public void run(){
								//Removing em
								donorCooldown.remove(p.getUniqueId().toString());
								//Setting them up with the message
								p.sendMessage(prefix + " " + expireMsg);
								//Has to be 9, because the hotbar is numbered 0-8, 9 is then the first inventory slot
								p.getInventory().setItem(9, arrowStuff);
							}
						}, donorCTime * 20);
							
							
							
						}
						
					}
				//User option
				} else if (p.getItemInHand().getItemMeta().getDisplayName().toLowerCase().equalsIgnoreCase(userDisplay.toLowerCase())){
					// User cooldowns are kept separately from donor cooldowns, so a player's entry
					// in one list has no effect on the other.
					if (userCooldown.contains(p.getUniqueId().toString())){
						p.sendMessage(prefix + " " + userCooldownMsg);
						return;
					}
					if (!userCooldown.contains(p.getUniqueId().toString())){
						//Max Y Check
						if (arrow.getLocation().getBlockY() < userMaxY){
							//Putting their UUID on cooldown
							userCooldown.add(p.getUniqueId().toString());
							//Teleporting them to the location
							p.teleport(arrowLoc);
							//Playing the effects
							p.playEffect(p.getLocation(), Effect.MOBSPAWNER_FLAMES, 10);
							//Playing the sound
							p.playSound(p.getLocation(), Sound.LEVEL_UP, 1, 1);
							//Removing the arrow
							arrow.remove();
							//Repairing the item in the players hand (bow).
							getServer().getScheduler().scheduleSyncDelayedTask(this, new BukkitRunnable() {	
								@Override
								public void run(){
									p.getItemInHand().setDurability((short) 0);	
								}
							}, 20L);
							
							//Removing them from the cooldown
							Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new BukkitRunnable() {
							//You start the runnable with a run method						
							@Override
							public void run(){
								//Removing em
								userCooldown.remove(p.getUniqueId().toString());
								//Setting them up with the message
								p.sendMessage(prefix + " " + expireMsg);
								//Has to be 9, because the hotbar is numbered 0-8, 9 is then the first inventory slot
								p.getInventory().setItem(9, arrowStuff);
							}
						}, userCTime * 20);
						} else {
							// A shot that lands too high still removes the arrow, repairs the bow
							// and starts the full user cooldown, but the player is not teleported.
							p.sendMessage(tooHighMsg);
							//Removing the arrow
							arrow.remove();
							userCooldown.add(p.getUniqueId().toString());
							//Repairing the item in the players hand (bow).
							getServer().getScheduler().scheduleSyncDelayedTask(this, new BukkitRunnable() {	
								@Override
								public void run(){
									p.getItemInHand().setDurability((short) 0);	
								}
							}, 20L);
							//Removing them from the cooldown
							Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new BukkitRunnable() {
							//You start the runnable with a run method						
							@Override
							public void run(){
								//Removing em
								userCooldown.remove(p.getUniqueId().toString());
								//Setting them up with the message
								p.sendMessage(prefix + " " + expireMsg);
								//Has to be 9, because the hotbar is numbered 0-8, 9 is then the first inventory slot
								p.getInventory().setItem(9, arrowStuff);
							}
						}, userCTime * 20);
						}
						
					}
				}
			}
		}
		
	} 
	
	
	//Giving donors or users the arrow and bow on join, donors by permission, users if the user bow is enabled.
	@EventHandler
	public void onJoin(PlayerJoinEvent e){
		
		// The donor permission takes precedence. Players without it get the user bow only when
		// UserBow.Enabled is true. In both cases the bow goes in slot 0 and one arrow in slot 9,
		// overwriting those slots on every join.
		Player p = e.getPlayer();
		//Donor bow and arrow
		if (p.hasPermission(donorPerm)){
			ItemStack donorBow = new ItemStack(Material.BOW);
			//To set the display name, we have to link it to it's item meta.
			ItemMeta donorMeta = donorBow.getItemMeta();
			//Setting the display name
			donorMeta.setDisplayName(donorDisplay);
			//Connecting the meta to the item
			donorBow.setItemMeta(donorMeta);
			//Making the arrow
			ItemStack donorArrow = new ItemStack(Material.ARROW);
			//Giving following index
			p.getInventory().setItem(0, donorBow);
			p.getInventory().setItem(9, donorArrow);
			//Not a donor, but the user bow is enabled
		} else if(getConfig().getBoolean("UserBow.Enabled")==true){
			ItemStack userBow = new ItemStack(Material.BOW);
			ItemMeta userMeta = userBow.getItemMeta();
			userMeta.setDisplayName(userDisplay);
			userBow.setItemMeta(userMeta);
			
			ItemStack userArrow = new ItemStack(Material.ARROW);
			p.getInventory().setItem(0, userBow);
			p.getInventory().setItem(9, userArrow);
		}
		
		
		
	}

}
