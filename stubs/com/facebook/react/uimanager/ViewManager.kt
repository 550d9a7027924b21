// Stand-in for React Native's view manager, named by ReactPackage; this module has none.
package com.facebook.react.uimanager

import android.view.View

/**
 * Empty here, while React Native's ViewManager declares abstract getName and createViewInstance.
 */
abstract class ViewManager<T : View, C>
