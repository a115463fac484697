package oracle.idm.mobile.ids;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.OMSecurityConstants;
import oracle.idm.mobile.OMToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* ------------------------------------------------
 * OMUserManager is the class used to manage the interaction with User service.
 * --------------------------------------------------
 */
public class OMUserManager extends OMEntityManager {

	public static final String USER_SERVICE_URL = "/people/";

	/* Prefix prepended to each attribute name used as a search parameter
	 * in searchUsers(). This is used internally to generate the query
	 * parameters for the user service.
	 */
	private static final String USER_SERVICE_QUERY_PARAM = "searchparam.";
	private static final String PREFETCH_MANAGER = "prefetch=manager";
	private static final String MANAGER_ATTR = "manager";
	private static final String QUERY_STRING = "?";

	/* Constructor used to create the OMUserManager object.
	 */
	public OMUserManager(OMMobileSecurityService mss, OMToken tokenValue) {
		super(mss, tokenValue);
	}

	/* 
	 * Fetch the user details corresponding to search filter attribute conditions 
	 * provided in searchFilter parameter. User details are returned only for requested
	 * attributes provided in attrsToFetch parameter. The parameters startIndex
	 * and size parameters are used for pagination. The return type is List<OMUser>
	 * object representing array of users which are fetched from user service as a
	 * result of search operation. The filter attributes and search filter type are
	 * used to compute different parts of query parameters for the search operation.
	 * Following is an example query constructed here:
	 * 
	 * Following URL is invoked as a HTTP Get request:
	 * 
	 * http://<host name>:<port>/<inst-name>/rest/people/?searchparam.<attribute-nam>=<attribute-value>&searchFilter=SimpleAND&attrsToFetch=cn,divisionId&pagePos=1&pageSize=5
	 * 
	 * @param searchFilter A map representing search condition attributes and their values
	 *                     provided by user for searching users. This represents the 
	 *                     combination of name/value pair to be used as query parameter.<attributeName, attributeValue>.
	 *                     For this, attribute name is prepended with "searchparam." string value 
	 *                     defined by constant USER_SERVICE_QUERY_PARAM to depict this is to be
	 *                     used as filter parameter name. The value of this search parameter is 
	 *                     the attribute value for filtering based on type of search filter for
	 *                     multiple attributes.
	 * @param attrsToFetch The list of attribute names in user object to be fetched for
	 *                     returning user's information from the search operation.
	 * @param startIndex   The page index to be retrieved for a given pagination request.
	 * @param size         The number of records to be fetched from a given start index 
	 *                     position mentioned as parameter startIndex
	 * @param isSimpleSearch true to combine the search conditions with SimpleOR,
	 *                     false to combine them with SimpleAND.
	 * 
	 * @return  The List&lt;OMUser&gt; object representing array of users which are fetched from user service
	 *          as a result of the search operation. Null is returned if the user service
	 *          returns no response.
	 * @throws OMMobileSecurityException 
	 * 
	 * @see {@link OMUserManager#getUsers(String, List, int, int)}
	 */
	public List<OMUser> searchUsers(Map<String, String> searchFilter,
			List<String> attrsToFetch, int startIndex, int size, boolean isSimpleSearch)
			throws OMMobileSecurityException {
		StringBuilder sb = new StringBuilder("");
		// An empty or null filter leaves the query empty, so neither searchparam pairs nor a
		// searchFilter parameter are sent.
		if ((searchFilter != null) && (searchFilter.size() > 0)) {
			int i = 0;
			Set<Map.Entry<String, String>> set = searchFilter.entrySet();
			for (Map.Entry<String, String> entry : set) {
				// The counter moves only after a pair is written, so "&" goes between pairs and
				// never before the first one.
				if (i > 0) {
					sb.append("&");
				}
				sb.append(USER_SERVICE_QUERY_PARAM);
				// Only the value is URL-encoded; the key goes into the query as given.
				sb.append(entry.getKey());
				sb.append("=");
				try {
					sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					i++;
				} catch (UnsupportedEncodingException e) {
					throw new OMMobileSecurityException(e);
				}
			}
			// One combiner is added after all pairs. For {"cn":"a b"} with isSimpleSearch false,
			// the query is "searchparam.cn=a+b&searchFilter=SimpleAND".
			if(isSimpleSearch) {
				sb.append("&searchFilter=SimpleOR");
			} else {
				sb.append("&searchFilter=SimpleAND");
			}
		}
		// The filter string goes in without a leading "?"; getUsers adds that along with the
		// attribute and paging parameters.
		return getUsers(sb.toString(), attrsToFetch, startIndex, size);
	}

	/**
	 * Returns an OMUser object representing provided user's details with id "userId" for
	 * only attributes specified in the list "attrsToFetch". Manager details are fetched 
	 * only if "shouldPrefetchManager" boolean flag is set to true.
	 * The user service invoked to fetch the user information is as follows:
	 * 
	 * GET http://host_name:port/rest/people/cn1?attrsToFetch=cn1,cn2&prefetch=manager
	 * 
	 * @param userId   The unique identifier name of user for whom the user details
	 *                 are to be fetched.
	 * @param attrsToFetch   The attributes to be fetched for the users. This parameter
	 *                        should have valid entries for attributes.
	 * @param shouldPrefetchManager  boolean parameter to specify if manager details
	 *                               to be fetched or not.
	 * @return OMUser  object representing user fetched from user service for requested
	 *                 user with provided "userId" as id. null is returned if no response
	 *                 is received.
	 * @throws OMMobileSecurityException 
	 */
	public OMUser searchUser(String userId, List<String> attrsToFetch,
			boolean shouldPrefetchManager) throws IOException, JSONException,
			OMMobileSecurityException {
		String userReqUrl = getUrl().toString() + USER_SERVICE_URL + userId;

		if (shouldPrefetchManager) {
			// "manager" is added to the caller's own list, so the caller sees the change
			// afterwards. The list must accept add(), and a second call does not add the name
			// twice.
			if (attrsToFetch != null && !attrsToFetch.contains(MANAGER_ATTR)) {
				attrsToFetch.add(MANAGER_ATTR);
			}
		}
		String queryString = "";
		// This call can throw UnsupportedEncodingException, which reaches the caller through the
		// IOException clause.
		String attrsToFetchStr = constructAttributesToFetch(attrsToFetch);
		if (attrsToFetchStr.length() > 0) {
			queryString = attrsToFetchStr;
		}

		// For attrsToFetch [cn] with prefetch on, the URL ends in
		// "?attrsToFetch=cn%2Cmanager&prefetch=manager".
		if (shouldPrefetchManager) {
			if (queryString != null && queryString.length() > 0) {
				queryString += "&";
				queryString += PREFETCH_MANAGER;
			} else
				queryString = PREFETCH_MANAGER;
		}

		// "?" is added only when there is something to send, so a bare request ends in
		// "/people/<userId>".
		if (queryString != null && queryString.length() > 0) {
			userReqUrl += QUERY_STRING + queryString;
		}
		HashMap<String, String> headers = constructHeaders();
		String responseString = mss.getConnectionHandler().httpGet(
				new URL(userReqUrl), headers);
		// A null response gives null rather than an exception.
		if (responseString != null) {
			JSONObject jsonObject = new JSONObject(responseString);
			if (jsonObject != null) {
				return new OMUser(mss, getUrl(), getToken(), jsonObject);
			}
		}
		return null;
	}

	/**
	 * Modify the OMUser whose id is provided in the uid. This is used for updating
	 * user's profile information specified in fields like telephoneNumber,
	 * mobileNumber, email, address, etc. present in OMUser object's profile/summary 
	 * information. Note that fields in summary information is only key-value pair 
	 * and provided as string.
	 * 
	 * Invokes the following user service REST API:
	 * 
	 *  PUT http://host_name:port/rest/people/cn1
	 * 
	 * @param uid
	 *            The unique identifier name of user whose details
	 *            are to be modified
	 * @param telephoneNumber
	 *            The telephone number of user to be modified
	 * @param mobile
	 *            The mobile number of user to be modified
	 * @param mail
	 *            The e-mail Id of user to be modified
	 * @param address
	 *            The mailing address of the user to be modified
	 * 
	 * @return OMUser  object representing OMUser fetched from user service for requested
	 *                 user with modified values for provided fields. null is returned if no
	 *                 response is received.
	 * @throws OMMobileSecurityException 
	 */

	public OMUser modifyUser(String uid, String telephoneNumber, String mobile,
			String mail, String address) throws OMMobileSecurityException {
		OMUser modifiedUser = null;
		
		// A null uid becomes "", which sends the PUT to the "/people/" base path.
		uid = (uid == null) ? "" : uid;
		
		try {
			// Null fields become empty strings, so the body always carries all four keys:
			// telephone, mobile, mail and postaladdress.
			telephoneNumber = (telephoneNumber == null) ? "" : telephoneNumber;
			mobile = (mobile == null) ? "" : mobile;
			mail = (mail == null) ? "" : mail;
			address = (address == null) ? "" : address;

			String userReqUrl = getUrl().toString() + USER_SERVICE_URL + uid;
			JSONObject inputJsonObj = new JSONObject();
			inputJsonObj.put("telephone", telephoneNumber);
			inputJsonObj.put("mobile", mobile);
			inputJsonObj.put("mail", mail);
			inputJsonObj.put("postaladdress", address);
			HashMap<String, String> headers = constructHeaders();
			String responseString = mss.getConnectionHandler().httpPut(
					new URL(userReqUrl),
					headers,
					inputJsonObj.toString(),
					OMSecurityConstants.ConnectionConstants.JSON_CONTENT_TYPE
							.getValue());
			JSONObject jsonObject = responseString == null ? null : new JSONObject(responseString);
			if (jsonObject != null) {
				modifiedUser = new OMUser(mss, getUrl(), getToken(), jsonObject);
			}
			return modifiedUser;
		} catch (JSONException e) {
			throw new OMMobileSecurityException(e);
		} catch (MalformedURLException e) {
			throw new OMMobileSecurityException(e);
		}
	}

	/**
	 * Deletes the user identified by userId from the user service and returns
	 * the result reported by the connection handler. Invokes the following 
	 * REST API to delete the identifiable user details.
	 * 
	 * DELETE http://<server>:<port>/rest/people/{id}
	 * 
	 * @param userId   The id of the user to be deleted from user service
	 * 
	 * @return true if the delete operation succeeds
	 * 
	 * @throws OMMobileSecurityException 
	 */
	public boolean deleteUser(String userId)
			throws OMMobileSecurityException {
		try {
			String userReqUrl = getUrl().toString() + USER_SERVICE_URL
					+ userId;
			HashMap<String, String> headers = constructHeaders();
			// The handler's boolean is returned unchanged.
			return mss.getConnectionHandler().httpDelete(new URL(userReqUrl),
					headers, null, null);
		} catch (MalformedURLException e) {
			throw new OMMobileSecurityException(e);
		}
	}

	/**
	 * Creates the user represented by the attribute map "attrVals". A JSON
	 * object is created from it to form input JSON string using attribute names
	 * for newly created user in user service. Following REST API is used to create a 
	 * user representing the user object sent as input.
	 * 
	 * 
	 * POST http://host_name:port/rest/people/
	 * 
	 * @param attrVals   The attribute names and values of the user to be
	 *                    transferred to user service.
	 * 
	 * @return The Boolean value representing the call is successful 
	 *                   (true) or a failure (false) operation
	 * 
	 * @throws OMMobileSecurityException 
	 */
	public boolean createUser(Map<String, String> attrVals)
			throws OMMobileSecurityException {
		try {
			String userReqUrl = getUrl().toString() + USER_SERVICE_URL;

			JSONObject jsonObject = convertInputToJSON(attrVals);
			HashMap<String, String> headers = constructHeaders();
			String responseString = mss.getConnectionHandler().httpPost(
					new URL(userReqUrl),
					headers,
					jsonObject.toString(),
					OMSecurityConstants.ConnectionConstants.JSON_CONTENT_TYPE
							.getValue());
			// Success means only that a response body came back; its content is not checked.
			return (responseString != null);
		} catch (JSONException e) {
			throw new OMMobileSecurityException(e);
		} catch (MalformedURLException e) {
			throw new OMMobileSecurityException(e);
		}
	}

	/*
	 * Fetches multiple users based on the query defined by queryString. The
	 * pagination parameters startIndex and size are used for forming the
	 * pagePos and pageSize query parameters, which are added only when size
	 * is greater than zero.
	 * 
	 */
	private List<OMUser> getUsers(String queryString,
			List<String> attrsToFetch, int startIndex, int size)
			throws OMMobileSecurityException {
		try {
			String attrsToFetchStr = constructAttributesToFetch(attrsToFetch);
			if (attrsToFetchStr.length() > 0) {
				// The attribute parameter joins any filter string with "&", or stands alone when
				// there is no filter.
				if (queryString != null && queryString.length() > 0) {
					queryString = queryString + "&" + attrsToFetchStr;
				} else {
					queryString = attrsToFetchStr;
				}
			}
		} 
		catch(UnsupportedEncodingException excep) {
			throw new OMMobileSecurityException(excep);
		}
		// Paging is sent only for a positive size. startIndex is passed as given, with no range
		// check. startIndex 1 and size 5 give "pagePos=1&pageSize=5".
		if (size > 0) {
			String pagingStr = "pagePos" + "="
					+ startIndex + "&" + "pageSize" + "="
					+ size;
			if (queryString != null && queryString.length() > 0) {
				queryString = queryString + "&" + pagingStr;
			} else {
				queryString = pagingStr;
			}
		}

		// "?" is always added here, so an empty query gives a URL ending in "/people/?".
		String userReqUrl = getUrl().toString() + USER_SERVICE_URL + QUERY_STRING + queryString;
		HashMap<String, String> headers = constructHeaders();
		List<OMUser> users = null;
		try {
			String responseString = mss.getConnectionHandler().httpGet(
					new URL(userReqUrl), headers);
			// A null response returns a null list. A response with an empty elements array returns
			// an empty list.
			if (responseString != null) {
				JSONObject jsonObject = new JSONObject(responseString);
				if (jsonObject != null) {
					// A missing elements key throws a JSONException, which is rethrown as
					// OMMobileSecurityException.
					JSONArray jsonArray = jsonObject
							.getJSONArray(OMSecurityConstants.ConnectionConstants.ELEMENTS
									.getValue());

					users = new ArrayList<OMUser>(jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						// Every element must be a JSON object; any other kind fails the cast with
						// ClassCastException, which is not wrapped.
						JSONObject jsonArrObj = (JSONObject) jsonArray.get(i);
						users.add(new OMUser(mss, 
													getUrl(), 
													getToken(), 
													jsonArrObj));
					}
				}
			}
			return users;
		} catch (JSONException e) {
			throw new OMMobileSecurityException(e);
		} catch (MalformedURLException e) {
			throw new OMMobileSecurityException(e);
		}
	}

	/* 
	 * Construct the string of attribute whose values are required to be fetched as
	 * query parameter "attrsToFetch". The query parameter is constructed only if
	 * passed list contains one or more attribute names. An empty string is returned
	 * if list is empty or null.
	 * 
	 */
	private String constructAttributesToFetch(List<String> attrsToFetch) throws UnsupportedEncodingException {
		String result;
		if ((attrsToFetch != null) && (attrsToFetch.size() > 0)) {
			result = "attrsToFetch" + "=";
			int i = 0;
			for (String attrName : attrsToFetch) {
				if (i > 0) {
					// The separating comma is encoded as well, so ["cn","divisionId"] gives
					// "attrsToFetch=cn%2CdivisionId".
					result += URLEncoder.encode(",", "UTF-8");
				}
				result += URLEncoder.encode(attrName, "UTF-8");
				i++;
			}
		} 
		else {
			result = "";
		}
		return result;
	}
}
