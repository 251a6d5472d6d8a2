// Stand-in for the QQ SDK's com.tencent.tauth.IUiListener: only the parameter type the app needs
// (the app always passes null).
package com.tencent.tauth;

public interface IUiListener {
}
