package com.evretec.alert.sounds;

import android.content.Context;
import android.widget.Toast;

public class Market265702{
	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market265702_sublink);
		if(MarketLinkHelper.isAmazonMarket()) {
			String packageName = MarketLinkHelper.getAmazonPackageName(sublink);
			if(packageName.length() > 0) {
				MarketLinkHelper.openMarketLink(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
				return;
			}

			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			return;
		}
		else if(MarketLinkHelper.usesCustomMarket()) {
			String storeLink = MarketLinkHelper.getCustomMarketLink(context, sublink);
			if(storeLink != null) {
				// A null or empty custom link ends the call silently, with no toast.
				if(storeLink.equals("")) {
					return;
				}

				MarketLinkHelper.openMarketLink(context, storeLink, storeLink);
				return;
			}

			return;
		}
		else {
			String marketUrl = "market://" + sublink;
			String webPrefix;
			if(!sublink.startsWith("details?")) {
				if(!sublink.startsWith("developer?")) {
					if(sublink.startsWith("dev?")) {
						webPrefix = "https://play.google.com/store/apps/";
					}
					else {
						webPrefix = "http://play.google.com/store/";
					}
				}
				else {
					webPrefix = "http://play.google.com/store/apps/";
				}
			}
			else {
				webPrefix = "http://play.google.com/store/apps/";
			}

			MarketLinkHelper.openMarketLink(context, marketUrl, webPrefix + sublink);
			return;
		}
	}
}
