package zenrero.chat;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host runs the main looper only while a test idles it, so loopj's answers may wait there for
 * seconds; loopj 1.4.4 holds the response handler only weakly meanwhile, and a garbage collection
 * then drops the answer unseen. This holds the handler as long as its messages do. Every test
 * uses it (src/test/resources/robolectric.properties).
 */
@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
public class FesteAntwort {
	@RealObject
	Object echt;
	Object antwort;

	@Implementation
	@SuppressWarnings("unchecked")
	protected void __constructor__(AsyncHttpResponseHandler antwort) {
		this.antwort = antwort;
		Shadow.invokeConstructor((Class<Object>) echt.getClass(), echt,
				ClassParameter.from(AsyncHttpResponseHandler.class, antwort));
	}
}
