// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public class AuthCredInfo {
  final String scheme;
  final String realm;
  final String username;
  final int dataType;
  final String data;

  public AuthCredInfo(String scheme, String realm, String user_name, int data_type, String data) {
    this.scheme = scheme;
    this.realm = realm;
    this.username = user_name;
    this.dataType = data_type;
    this.data = data;
  }
}
