package com.evteren;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the backend stand-in, then the app from AppsBuilderSplash under Robolectric; types the preview
 * login test/test and the app id (-Dapp.id, default 1) and writes each screen reached to target/screens/.
 * Not part of `mvn test`: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		File dir = new File("target/screens");
		AppHost host = AppHost.launch(null);
		host.pump(500);
		host.shoot(dir, "01-splash-login");
		host.login("test", "test");
		host.until(() -> host.dialog() != null, 20000);
		host.shoot(dir, "02-app-id");
		host.appId(System.getProperty("app.id", "1"));
		// the home, or the app's own login when its home needs one
		host.until(() -> host.depth() > 1 || host.dialog() != null, 30000);
		host.pump(3000);
		String name = host.depth() > 1 ? "03-home-" + host.top().getClass().getSimpleName() : "03-app-login";
		host.shoot(dir, name);
		System.out.println(name + ":\n" + host.screenTexts());
	}
}
