/*
 * Plain stand-in for the app under test's main screen: the tests only bring it to the front and
 * wait for it to be resumed.
 */
package com.brivetia.singbox

import android.app.Activity

class MainActivity : Activity()
