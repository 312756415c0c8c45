package coldfusion.monitor.datastore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** JSON reading and writing for the module, on one mapper that reads fields. */
public enum JSONConverter {
	INSTANCE;

	/**
	 * Field visibility lets beans without accessors, like ESDetails, be mapped. Unknown properties
	 * are ignored, so extra keys in posted JSON don't fail.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** Parses the text; text that is not JSON throws IllegalArgumentException. */
	public JsonNode toJsonNode(String json) {
		try {
			return MAPPER.readTree(json);
		} catch (JsonProcessingException e) {
			// The whole input is included in the message.
			throw new IllegalArgumentException("Not JSON: " + json, e);
		}
	}

	/** The elements of the array at field (the node itself when field is null), each converted to type. */
	public static <T> List<T> getAllNodes(JsonNode node, String field, Class<T> type) {
		// When the field is missing or not an array the result is an empty list, not an error.
		JsonNode array = field == null ? node : node.path(field);
		List<T> elements = new ArrayList<>();
		if (array.isArray()) {
			for (JsonNode element : array) {
				elements.add(MAPPER.convertValue(element, type));
			}
		}
		return elements;
	}

	public static String toJson(Object value) throws IOException {
		return MAPPER.writeValueAsString(value);
	}
}
