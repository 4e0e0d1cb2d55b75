// Stand-in for the maker's OTP server (not served by any registry): random six-digit OTPs with an
// expiry (system property "emma.otp.minutes", 3 by default), three tries and a daily cap of five per
// phone. Its SMS gateway is a device, so the SMS is written to the log.
package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EmmaTokenApiUtil {

	private static final Log log = LogFactoryUtil.getLog(EmmaTokenApiUtil.class);

	private static final int MAX_TRIES = 3;

	private static final int DAILY_CAP = 5;

	private static final SecureRandom random = new SecureRandom();

	private static final Map<String, Otp> otps = new ConcurrentHashMap<>();

	private static final Map<String, int[]> sentToday = new ConcurrentHashMap<>();

	public static synchronized JSONObject requestOTPWithoutLoginId(String channel, String phone, String transaction) {
		String key = phone + "|" + transaction;
		Otp last = otps.get(key);

		if (last != null && last.isValid()) {
			return OnlineRegisterApiUtil.reply("400", "OTP already sent, please try again after it expires", null);
		}

		int[] sent = sentToday.computeIfAbsent(phone + "|" + LocalDate.now(), day -> new int[1]);

		if (sent[0] >= DAILY_CAP) {
			return OnlineRegisterApiUtil.reply("400", "Maximum OTP requests reached for today, come back tomorrow", null);
		}

		int minutes = Integer.getInteger("emma.otp.minutes", 3);
		Otp otp = new Otp(String.format("%06d", random.nextInt(1000000)), System.currentTimeMillis() + minutes * 60000L);

		otps.put(key, otp);
		sent[0]++;
		log.info("SMS via " + channel + " to +" + phone + ": " + otp.code + " is your OTP for " + transaction +
			", valid for " + minutes + " minutes");

		JSONObject data = JSONFactoryUtil.createJSONObject();
		data.put("timer", minutes);

		return OnlineRegisterApiUtil.reply("200", "OK", data);
	}

	public static synchronized JSONObject verifyOTPWithoutLoginId(String phone, String transaction, String otpCode) {
		String key = phone + "|" + transaction;
		Otp otp = otps.get(key);
		JSONObject data = JSONFactoryUtil.createJSONObject();

		if (otp == null || !otp.isValid()) {
			return OnlineRegisterApiUtil.reply("400", "otp expired", data);
		}

		if (!otp.code.equals(otpCode)) {
			otp.tries++;
			data.put("remainingAttempts", MAX_TRIES - otp.tries);

			return OnlineRegisterApiUtil.reply("400", "otp invalid", data);
		}

		otps.remove(key);
		data.put("verified", true);

		return OnlineRegisterApiUtil.reply("200", "OK", data);
	}

	private static class Otp {

		final String code;

		final long expiresAt;

		int tries;

		Otp(String code, long expiresAt) {
			this.code = code;
			this.expiresAt = expiresAt;
		}

		boolean isValid() {
			return tries < MAX_TRIES && System.currentTimeMillis() < expiresAt;
		}
	}
}
