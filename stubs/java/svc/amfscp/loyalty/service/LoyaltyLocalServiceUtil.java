// Stand-in for the maker's loyalty service (not served by any registry): loyalty accounts of the
// registered customers, in memory.
package svc.amfscp.loyalty.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import svc.amfscp.loyalty.dto.LoyaltyAccountDto;

public class LoyaltyLocalServiceUtil {

	private static final Map<String, LoyaltyAccountDto> accounts = new ConcurrentHashMap<>();

	public static LoyaltyAccountDto getLoyaltyAccountByUsername(String username) {
		return username == null ? null : accounts.get(username);
	}

	public static void addLoyaltyAccount(LoyaltyAccountDto account) {
		accounts.put(account.getUsername(), account);
	}
}
