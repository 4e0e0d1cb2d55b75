// Stand-in for the maker's loyalty service (not served by any registry): a customer's loyalty
// account.
package svc.amfscp.loyalty.dto;

import java.io.Serializable;

public class LoyaltyAccountDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String username;

	private final String identityNo;

	public LoyaltyAccountDto(String username, String identityNo) {
		this.username = username;
		this.identityNo = identityNo;
	}

	public String getUsername() {
		return username;
	}

	public String getIdentityNo() {
		return identityNo;
	}
}
