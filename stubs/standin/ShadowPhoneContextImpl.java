package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part, for the phone's service binding, which Robolectric's SDK 35 shadow does not
 * keep. The phone lets an app that targets an API below 21 bind a service with an implicit intent,
 * resolves it through the apps' manifests and, for BIND_AUTO_CREATE, creates that service once
 * and hands its binder to the connection. Robolectric refuses every implicit service intent and
 * starts no service on bindService; this shadow does the phone's part, then leaves the binding to
 * Robolectric. Registered in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowPhoneContextImpl extends ShadowContextImpl {
	// The services running in the current application; Robolectric makes a new one for each test.
	private static final Map<ComponentName, Service> services = new HashMap<>();
	private static Context servicesApplication;

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
			super.validateServiceIntent(service);
		}
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		validateServiceIntent(intent);
		Context app = RuntimeEnvironment.getApplication();
		if (servicesApplication != app) {
			services.clear();
			servicesApplication = app;
		}
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info != null && (flags & Context.BIND_AUTO_CREATE) != 0) {
			ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			Service service = services.get(name);
			if (service == null) {
				try {
					service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class),
							intent).create().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, service);
			}
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					intent, name, service.onBind(intent));
		}
		return super.bindService(intent, connection, flags);
	}
}
