/*
 * Subclasses Firebase's instance ID service without overriding anything, so its inherited behavior
 * applies unchanged.
 */
package in.dorsanex.effortplus;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmService extends FirebaseInstanceIdService {
}
