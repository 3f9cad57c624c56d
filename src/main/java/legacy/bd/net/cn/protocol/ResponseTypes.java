/*
 * Message type strings returned by type() methods and placed in the "type" entry by
 * Sendable.toMessage.
 */
package legacy.bd.net.cn.protocol;

public final class ResponseTypes {
	public static final String UPLOAD_PROJECT = "uploadCNProject";
	public static final String SAMPLE_URL_LIST = "sampleUrls";
	public static final String SAMPLE_NAME_LIST = "sampleNames";
	public static final String SAMPLE_AND_PROJECT = "samplesAndProjects";
	public static final String USER_LIST = "userList";
	public static final String GROUP_AND_MEMBERSHIP_LIST = "groupAndMembershipList";
	public static final String GROUP_LIST = "groupList";
	public static final String PROJECT_LIST = "projectList";
}
