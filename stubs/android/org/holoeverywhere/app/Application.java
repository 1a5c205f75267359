// Stand-in for HoloEverywhere's org.holoeverywhere.app.Application: the framework application.
package org.holoeverywhere.app;

public class Application extends android.app.Application {
}
