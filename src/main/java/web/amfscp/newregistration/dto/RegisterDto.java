/*
 * Holds the state of one self-registration run as it moves through the portlet's pages. The render
 * commands read it from the application-scoped portlet session, change its step and flags, and
 * write it back, which is why it is Serializable. Identity data (policy, identity number, date of
 * birth, registry id) is entered first and phone and OTP data follow. The verified and created
 * flags gate the final password page, and currentStep lets a render command tell whether a page
 * was reached in sequence.
 */
package web.amfscp.newregistration.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class RegisterDto implements Serializable {

	/**
	 * Kept fixed so that session copies serialized earlier still deserialize after recompiling, as
	 * long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
    /**
     * These string fields start as empty strings, verified and created as false, while
     * phoneNumbers, otpCode, loginId, sessionId and phoneNumber start as null.
     */
    private String policyNo = "";
    private String identityNo = "";
    private String dob = "";
    private String dobFormatted = "";
    private String registryId = "";
    private Date apiOtpExpiredDate;
    private List<String> phoneNumbers;
    private String otpCode;
    /**
     * The password render needs both verified and created true.
     */
    private Boolean verified = false;
    private String phoneEntered = "";
    private String loginId;
    private Boolean created = false;
    private String sessionId;
    private String phoneNumber;
	/**
	 * Each render command overwrites this with its own step constant. The OTP render first
	 * requires it to already equal the OTP step, so opening that page directly fails.
	 */
	private int currentStep = 0;
	private int lastStep = 0;
	private String typeForm = "";
	/**
	 * Passed to the OTP page as fstExpTimeout and stays 0 until something sets it.
	 */
	private int expiredTimeoutOtp = 0;
	public String getPolicyNo() {
		return policyNo;
	}
	public void setPolicyNo(String policyNo) {
		this.policyNo = policyNo;
	}
	public String getIdentityNo() {
		return identityNo;
	}
	public void setIdentityNo(String identityNo) {
		this.identityNo = identityNo;
	}
	public String getDob() {
		return dob;
	}
	public void setDob(String dob) {
		this.dob = dob;
	}
	public String getDobFormatted() {
		return dobFormatted;
	}
	public void setDobFormatted(String dobFormatted) {
		this.dobFormatted = dobFormatted;
	}
	public String getRegistryId() {
		return registryId;
	}
	public void setRegistryId(String registryId) {
		this.registryId = registryId;
	}
	public Date getApiOtpExpiredDate() {
		return apiOtpExpiredDate;
	}
	public void setApiOtpExpiredDate(Date apiOtpExpiredDate) {
		this.apiOtpExpiredDate = apiOtpExpiredDate;
	}
	public List<String> getPhoneNumbers() {
		return phoneNumbers;
	}
	public void setPhoneNumbers(List<String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}
	public String getOtpCode() {
		return otpCode;
	}
	public void setOtpCode(String otpCode) {
		this.otpCode = otpCode;
	}
	public Boolean getVerified() {
		return verified;
	}
	public void setVerified(Boolean verified) {
		this.verified = verified;
	}
	public String getPhoneEntered() {
		return phoneEntered;
	}
	public void setPhoneEntered(String phoneEntered) {
		this.phoneEntered = phoneEntered;
	}
	public String getLoginId() {
		return loginId;
	}
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}
	public Boolean getCreated() {
		return created;
	}
	public void setCreated(Boolean created) {
		this.created = created;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public int getCurrentStep() {
		return currentStep;
	}
	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
	}
	public int getLastStep() {
		return lastStep;
	}
	public void setLastStep(int lastStep) {
		this.lastStep = lastStep;
	}
	public String getTypeForm() {
		return typeForm;
	}
	public void setTypeForm(String typeForm) {
		this.typeForm = typeForm;
	}
	public int getExpiredTimeoutOtp() {
		return expiredTimeoutOtp;
	}
	public void setExpiredTimeoutOtp(int expiredTimeoutOtp) {
		this.expiredTimeoutOtp = expiredTimeoutOtp;
	}
	public RegisterDto() {
		super();
	}
	/**
	 * Leaves registryId and every other field at its default; use setValues when the registry id
	 * is known as well.
	 */
	public RegisterDto(String policyNo, String identityNo, String dob) {
		super();
		this.policyNo = policyNo;
		this.identityNo = identityNo;
		this.dob = dob;
	}
	/**
	 * Overwrites only the four identity fields, so step counters, flags and phone data already
	 * held in the same object are kept.
	 */
	public void setValues(String policyNo, String identityNo, String dob ,String regisId) {
		this.policyNo = policyNo;
		this.identityNo = identityNo;
		this.dob = dob;
		this.registryId = regisId;
	}
	/**
	 * Leaves out identityNo, dob, dobFormatted, otpCode and expiredTimeoutOtp. The render commands
	 * log this string on every request through their "sessionVal" log line.
	 */
	@Override
	public String toString() {
		return "RegisterDto [policyNo=" + policyNo + ", registryId=" + registryId + ", apiOtpExpiredDate=" + apiOtpExpiredDate
				+ ", phoneNumbers=" + phoneNumbers + ", verified=" + verified
				+ ", phoneEntered=" + phoneEntered + ", loginId=" + loginId + ", created=" + created + ", sessionId="
				+ sessionId + ", phoneNumber=" + phoneNumber + ", currentStep=" + currentStep + ", lastStep=" + lastStep
				+ ", typeForm=" + typeForm + "]";
	}
	

}
