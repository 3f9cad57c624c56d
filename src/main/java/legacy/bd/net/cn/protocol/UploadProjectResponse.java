/*
 * Carries the result of a project upload: project id, projectUrl, per-sample maps, rawUrl and
 * sample ids. Values come from arguments, from a plain map or from a message's content. The map
 * readers and toMap share the keys "projectId", "project", "samples", "raw" and "sampleIds", so a
 * sent response decodes back to the same fields.
 */
package legacy.bd.net.cn.protocol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.net.Message;
import legacy.bd.util.Maps;

public class UploadProjectResponse extends Sendable {
	public final String projectId;
	public final String projectUrl;
	public final List<Map<String,String>> sampleUrls;
	public final String rawUrl;
	/**
	 * Not final; it is null when the sender did not include it.
	 */
	public List<String> sampleIds;

	public UploadProjectResponse(final String projectId, final String projectUrl,
			final List<Map<String,String>> sampleUrls,
			final String rawUrl, List<String> sampleIds,
			Map<String,String> info) {
		// A null info map becomes an empty one in Sendable.
		super(info);
		this.projectId = projectId;
		this.projectUrl = projectUrl;
		this.sampleUrls = sampleUrls;
		this.rawUrl = rawUrl;
		this.sampleIds = sampleIds;
	}

	/**
	 * Reads the given map directly, while the Message constructor first takes its "content" entry;
	 * both read the same keys.
	 */
	public UploadProjectResponse(final Map<String,Object> map) {
		super((Map<String,String>) null);
		this.projectId = Maps.getString(map,"projectId");
		this.projectUrl = Maps.getString(map,"project");
		this.sampleUrls = Maps.<String,Object>getList(map, "samples");
		this.rawUrl = Maps.getString(map,"raw");
		this.sampleIds = Maps.<String,Object>getList(map,"sampleIds");
	}

	/**
	 * sampleIds is read here, so it is null after decoding a message only when the sender
	 * did not include it.
	 */
	public UploadProjectResponse(final Message message){
		super(message);
		final Map<String,Object> map = getContent(message);
		this.projectId = Maps.getString(map,"projectId");
		this.projectUrl = Maps.getString(map,"project");
		this.sampleUrls = Maps.<String,Object>getList(map, "samples");
		this.rawUrl = Maps.getString(map,"raw");
		this.sampleIds = Maps.<String,Object>getList(map,"sampleIds");
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("projectId", projectId);
		result.put("project", projectUrl);
		result.put("samples", sampleUrls);
		result.put("raw", rawUrl);
		result.put("sampleIds", sampleIds);
		return result;
	}

	/**
	 * Pairs UPLOAD_PROJECT with the Message constructor; decoding leaves additional info empty
	 * because Sendable(Message) does not read it.
	 */
	public static final SendableDecoder<Sendable> decoder = new SendableDecoder<Sendable>(){
		@Override
		public Sendable decode(Message message) {
			return new UploadProjectResponse(message);
		}

		@Override
		public String type() {
			return ResponseTypes.UPLOAD_PROJECT;
		}

	};

	@Override
	public String type() {
		return decoder.type();
	}
}
