/*
 * Plugin entry point that opens the database, recovers interrupted journal transactions, looks up
 * the Vault economy and wires the market, command, GUI and optional placeholders. It disables
 * itself when the database fails or no economy provider is registered. Trading is gated by
 * tradeReady, which needs trading-enabled and a verified flag. The flag comes from the
 * provider-name check and is cleared by reportSafety when unresolved journal rows exist or the
 * audit fails. reloadAll repeats the check and audit after re-reading config and messages.
 */
package net.torvibex.buyorders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class ParagonBuyOrders extends JavaPlugin {
    private Database db; private Economy economy; private MarketService market; private Messages messages;
    /**
     * Written by the name check and cleared by reportSafety; volatile so a write is visible to any
     * thread that later calls tradeReady.
     */
    private volatile boolean providerVerified;

    @Override public void onEnable() {
        saveDefaultConfig(); saveResource("messages.yml", false);
        try { db=new Database(getDataFolder().toPath().resolve(getConfig().getString("database-file","buyorders.db")));
            // Recovery runs before any command or listener is registered, so no trade can begin
            // while interrupted rows are converted.
            int recovered=db.recoverCertain(); if(recovered>0)getLogger().warning("Recovered "+recovered+" interrupted transaction(s) into safe claims.");
        } catch(Exception e){ getLogger().log(Level.SEVERE,"Database startup failed",e); getServer().getPluginManager().disablePlugin(this); return; }
        RegisteredServiceProvider<Economy> reg=getServer().getServicesManager().getRegistration(Economy.class);
        if(reg==null){ getLogger().severe("Vault has no registered economy provider; disabling."); getServer().getPluginManager().disablePlugin(this); return; }
        economy=reg.getProvider(); providerVerified=providerMatches(); market=new MarketService(this,db,economy); messages=new Messages(new File(getDataFolder(),"messages.yml"));
        PluginCommand cmd=getCommand("buyorders"); BuyOrdersCommand handler=new BuyOrdersCommand(this,db,market,messages);
        cmd.setExecutor(handler); cmd.setTabCompleter(handler);
        getServer().getPluginManager().registerEvents(new MarketGui(this,db,market,messages),this);
        if(getServer().getPluginManager().isPluginEnabled("PlaceholderAPI"))new Placeholders(this,db).register();
        // Converts seconds to ticks at 20 per second with a floor of 20; the default 60 seconds is
        // 1200 ticks.
        long ticks=Math.max(20,getConfig().getLong("expiry-scan-seconds",60)*20);
        // Runs off the main thread; exceptions are caught and logged inside the task.
        getServer().getScheduler().runTaskTimerAsynchronously(this,()->{try{int n=db.expire(System.currentTimeMillis());if(n>0)getLogger().info("Expired "+n+" buy orders; refunds queued.");}catch(Exception e){getLogger().log(Level.SEVERE,"Expiry scan failed",e);}},ticks,ticks);
        reportSafety();
    }
    /**
     * Besides logging, this can lock trading: a pending journal row or a failed audit sets
     * providerVerified false. It must run after providerMatches, which would otherwise overwrite
     * that lock.
     */
    private void reportSafety(){getLogger().info("Vault economy provider: "+economy.getName());if(!providerVerified)getLogger().severe("Provider mismatch: expected one of "+acceptedProviders()+"; trading remains locked.");if(getConfig().getBoolean("automatic-sell-integration"))getLogger().severe("automatic-sell-integration is intentionally unsupported in v1.0.0 and will remain inactive.");try{var pending=db.pendingJournal();if(!pending.isEmpty()){getLogger().severe(pending.size()+" unresolved transaction(s) require /bo admin journal review; trading remains locked.");providerVerified=false;pending.forEach(x->getLogger().severe("UNRESOLVED "+x));}}catch(Exception e){providerVerified=false;getLogger().log(Level.SEVERE,"Could not audit journal",e);}}
    boolean tradeReady(){return getConfig().getBoolean("trading-enabled",false)&&providerVerified;}
    /**
     * In contains mode, the default, a provider passes if its name contains an accepted name,
     * ignoring case, so "Money" accepts "XMoney"; otherwise the names must be equal, ignoring
     * case.
     */
    boolean providerMatches(){String actual=economy.getName();boolean contains=getConfig().getBoolean("allow-provider-name-contains",true);return acceptedProviders().stream().anyMatch(required->contains?actual.toLowerCase(Locale.ROOT).contains(required.toLowerCase(Locale.ROOT)):actual.equalsIgnoreCase(required));}
    /**
     * A non-empty required-vault-providers list wins; otherwise the single required-vault-provider
     * value plus "Money" is used.
     */
    private List<String> acceptedProviders(){List<String> names=new ArrayList<>(getConfig().getStringList("required-vault-providers"));if(names.isEmpty()){names.add(getConfig().getString("required-vault-provider","ExcellentEconomy"));names.add("Money");}return names;}
    /**
     * scale reads the config on each call.
     */
    Economy economy(){return economy;} int scale(){return getConfig().getInt("currency-scale",2);} MarketService market(){return market;}
    void reloadAll(){reloadConfig();messages.reload();providerVerified=providerMatches();reportSafety();}
    @Override public void onDisable(){ if(db!=null) try{db.close();}catch(Exception e){getLogger().warning(e.getMessage());} }
    /**
     * The prefix is prepended to every lookup, and a missing key returns the key itself.
     */
    static final class Messages{private final File file;private YamlConfiguration config;Messages(File file){this.file=file;reload();}void reload(){config=YamlConfiguration.loadConfiguration(file);}String get(String key){return color(config.getString("prefix","")+config.getString(key,key));}static String color(String text){return ChatColor.translateAlternateColorCodes('&',text);}}
}
