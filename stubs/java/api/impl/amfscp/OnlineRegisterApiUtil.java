// Stand-in for the maker's online-register server (not served by any registry): a customer registry
// read from stubs-data/customers.csv; registering a customer creates the portal login (role
// Customer) and its loyalty account.
package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import portal.standin.DataFile;
import portal.standin.PortalServices;

import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;

public class OnlineRegisterApiUtil {

	private static final List<Customer> customers = new ArrayList<>();

	static {
		for (String[] record : DataFile.read("customers.csv")) {
			Customer customer = new Customer(record);

			customers.add(customer);

			if (Validator.isNotNull(customer.loginId)) {
				User user = createLogin(customer);

				if (Validator.isNotNull(record[6])) {
					user.setPassword(record[6]);
				}
			}
		}
	}

	/** Finds the customer by policy number (type POLICY_NO) or KTP number, with the date of birth. */
	public static JSONObject validateBeforeRegis(String dob, String value, String type) {
		for (Customer customer : customers) {
			String number = "POLICY_NO".equals(type) ? customer.policyNo : customer.identityNo;

			if (!number.equals(value) || !customer.dob.equals(dob)) {
				continue;
			}

			if (isRegistered(customer.loginId)) {
				return reply("400", "Customer " + customer.identityNo + " already exist as an online user", null);
			}

			JSONArray phones = JSONFactoryUtil.createJSONArray();

			customer.phones.forEach(phones::put);

			JSONObject data = JSONFactoryUtil.createJSONObject();
			data.put("registryId", customer.registryId);
			data.put("identityNo", customer.identityNo);
			data.put("phoneNumbers", phones);
			data.put("loginId", customer.loginId);

			return reply("200", "OK", data);
		}

		return reply("404", "Customer not found", null);
	}

	public static JSONObject validatePhoneEntered(String registryId, String phone, List<String> phones) {
		Customer customer = find(registryId);

		if (customer == null || !customer.phones.contains(phone)) {
			return reply("400", "Phone number " + phone + " is not registered for this customer", null);
		}

		return reply("200", "OK", null);
	}

	/** Creates the online login of the customer, unless its phone belongs to another registered account. */
	public static JSONObject onlineRegister(String identityNo, String dob, String phone, String registryId) {
		Customer customer = find(registryId);

		if (customer == null || !customer.identityNo.equals(identityNo) || !customer.dob.equals(dob)) {
			return reply("400", "Registry " + registryId + " not found for this customer", null);
		}

		synchronized (customers) {
			for (Customer other : customers) {
				if (other != customer && other.phones.contains(phone) && isRegistered(other.loginId)) {
					return reply("500", "Internal Server Error: Customer " + customer.registryId + " phone number (" +
						phone + "), already used by other account: " + other.loginId, null);
				}
			}

			if (Validator.isNull(customer.loginId)) {
				customer.loginId = "cust" + identityNo.substring(identityNo.length() - 4);
			}
		}

		createLogin(customer);

		JSONObject data = JSONFactoryUtil.createJSONObject();
		data.put("loginId", customer.loginId);
		data.put("sessionId", UUID.randomUUID().toString());

		return reply("200", "OK", data);
	}

	private static User createLogin(Customer customer) {
		LoyaltyLocalServiceUtil.addLoyaltyAccount(new LoyaltyAccountDto(customer.loginId, customer.identityNo));

		return PortalServices.addUser(customer.loginId, "Customer");
	}

	/** A customer has finished online registration once the login has a password. */
	private static boolean isRegistered(String loginId) {
		User user = PortalServices.fetchUser(loginId);

		return user != null && Validator.isNotNull(user.getPassword());
	}

	private static Customer find(String registryId) {
		return customers.stream().filter(customer -> customer.registryId.equals(registryId)).findFirst().orElse(null);
	}

	static JSONObject reply(String code, String message, JSONObject data) {
		JSONObject reply = JSONFactoryUtil.createJSONObject();
		reply.put("code", code);
		reply.put("message", message);

		if (data != null) {
			reply.put("data", data);
		}

		return reply;
	}

	private static class Customer {

		final String registryId, policyNo, identityNo, dob;

		final List<String> phones;

		volatile String loginId;

		Customer(String[] record) {
			registryId = record[0];
			policyNo = record[1];
			identityNo = record[2];
			dob = record[3];
			phones = Arrays.asList(record[4].split("\\|"));
			loginId = Validator.isNull(record[5]) ? null : record[5];
		}
	}
}
