/*
 * Defines the in-app purchase catalogue: seven packages, each granting coins, club coins or the
 * pass, with a CAD price and one of the SKU constants here. getPackages builds the list into the
 * static purchasePackages field. getPurchasePackage and getSKUList both iterate that field, so
 * getPackages must run before either; until then the field is null and iterating it throws
 * NullPointerException.
 */
package com.tormevan.betpool.data.others;

import java.util.ArrayList;

public class BetpoolPurchasePackage {

    /**
     * SKUs are compared with equals, so a lookup needs the exact text, case included.
     */
    public static final String SKU_BETPOOL_PASS_MEMBERSHIP = "1_betpool_tormevan_pass_membership";

    /**
     * These are the club-coin package SKUs. Each one grants clubCoins and leaves coins at 0.
     */
    public static final String SKU_CLUB_COIN_PACKAGE_GOLD = "2_betpool_ticket_package_gold";
    public static final String SKU_CLUB_COIN_PACKAGE_SILVER = "2_betpool_ticket_package_silver";
    public static final String SKU_CLUB_COIN_PACKAGE_BRONZE = "2_betpool_ticket_package_bronze";

    public static final String SKU_COIN_PACKAGE_GOLD = "2_betpool_coin_package_gold";
    public static final String SKU_COIN_PACKAGE_SILVER = "2_betpool_coin_package_silver";
    public static final String SKU_COIN_PACKAGE_BRONZE = "2_betpool_coin_package_bronze";

    public boolean hasBetpoolPass;
    public int clubCoins;
    public int coins;
    public float priceCAD;
    public String sku;

    /**
     * Shared by all callers and replaced with a new list on each getPackages call, so earlier
     * references keep the old objects.
     */
    public static ArrayList<BetpoolPurchasePackage> purchasePackages;

    public static ArrayList<BetpoolPurchasePackage> getPackages(){

        purchasePackages = new ArrayList<>();

        // Each block sets one reward. Coin packages fill coins, club-coin packages fill clubCoins,
        // and the pass sets hasBetpoolPass; the other fields stay 0 or false.
        BetpoolPurchasePackage coinBronze = new BetpoolPurchasePackage();
        coinBronze.sku = BetpoolPurchasePackage.SKU_COIN_PACKAGE_BRONZE;
        coinBronze.hasBetpoolPass = false;
        coinBronze.clubCoins = 0;
        coinBronze.coins = 250;
        // The double literal is cast to float, so 0.99 is held as the nearest float value.
        coinBronze.priceCAD = (float) 0.99;
        purchasePackages.add(coinBronze);

        BetpoolPurchasePackage coinSilver = new BetpoolPurchasePackage();
        coinSilver.sku = BetpoolPurchasePackage.SKU_COIN_PACKAGE_SILVER;
        coinSilver.hasBetpoolPass = false;
        coinSilver.clubCoins = 0;
        coinSilver.coins = 1000;
        coinSilver.priceCAD = (float) 3.29;
        purchasePackages.add(coinSilver);

        BetpoolPurchasePackage coinGold = new BetpoolPurchasePackage();
        coinGold.sku = BetpoolPurchasePackage.SKU_COIN_PACKAGE_GOLD;
        coinGold.hasBetpoolPass = false;
        coinGold.clubCoins = 0;
        coinGold.coins = 5000;
        coinGold.priceCAD = (float) 13.29;
        purchasePackages.add(coinGold);

        BetpoolPurchasePackage ticketbronze = new BetpoolPurchasePackage();
        ticketbronze.sku = BetpoolPurchasePackage.SKU_CLUB_COIN_PACKAGE_BRONZE;
        ticketbronze.hasBetpoolPass = false;
        ticketbronze.clubCoins = 1000;
        ticketbronze.coins = 0;
        ticketbronze.priceCAD = (float) 0.99;
        purchasePackages.add(ticketbronze);

        BetpoolPurchasePackage ticketsilver = new BetpoolPurchasePackage();
        ticketsilver.sku = BetpoolPurchasePackage.SKU_CLUB_COIN_PACKAGE_SILVER;
        ticketsilver.hasBetpoolPass = false;
        ticketsilver.clubCoins = 2500;
        ticketsilver.coins = 0;
        ticketsilver.priceCAD = (float) 1.99;
        purchasePackages.add(ticketsilver);

        BetpoolPurchasePackage ticketgold = new BetpoolPurchasePackage();
        ticketgold.sku = BetpoolPurchasePackage.SKU_CLUB_COIN_PACKAGE_GOLD;
        ticketgold.hasBetpoolPass = false;
        ticketgold.clubCoins = 10000;
        ticketgold.coins = 0;
        ticketgold.priceCAD = (float) 6.99;
        purchasePackages.add(ticketgold);

        BetpoolPurchasePackage betpoolPass = new BetpoolPurchasePackage();
        betpoolPass.sku = BetpoolPurchasePackage.SKU_BETPOOL_PASS_MEMBERSHIP;
        betpoolPass.hasBetpoolPass = true;
        betpoolPass.clubCoins = 0;
        betpoolPass.coins = 0;
        betpoolPass.priceCAD = (float) 6.99;
        purchasePackages.add(betpoolPass);

        return purchasePackages;
    }

    /**
     * Returns the first package whose sku equals the argument, or null if none matches. A null SKU
     * never matches, because equals is called on the stored sku.
     */
    public static BetpoolPurchasePackage getPurchasePackage(String SKU){
        for (BetpoolPurchasePackage purchasePackage: purchasePackages){
            if (purchasePackage.sku.equals(SKU))
                return purchasePackage;
        }
        return null;
    }

    /**
     * Lists the SKUs in the order getPackages added them: coin bronze, silver and gold, then
     * club-coin bronze, silver and gold, then the pass.
     */
    public static ArrayList<String> getSKUList (){
        ArrayList<String> list = new ArrayList<>();
        for (BetpoolPurchasePackage purchasePackage: purchasePackages){
            list.add(purchasePackage.sku);
        }
        return list;
    }
}
