package com.IxbeVex.SimpleForms;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.IxbeVex.SimpleForms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "simpleForms";
  public static final int VERSION_CODE = 219;
  public static final String VERSION_NAME = "1.48.2";
  public static final Integer APPLICATION_VERSION = 65;
  public static final String PROXY_SETTINGS = ";1080;<proxy-user>;<proxy-password>";
  public static final String PROXY_SERVER = "proxy.example";
  public static final String APP_ROOT_DIR = "SimpleForms";
  public static final String[] TEST_URLS = {"api.example", "storage.example", "drive.google.com", "media-api.example"};
  public static final Integer WHATS_NEW_VERSION = 17;
  public static final String SERVER_URL = "api.example";
  public static final String SERVER_STAGE_URL = "api.stage.example";
  public static final boolean IS_DEBUG = false;
  public static final String API_VERSION = "v1_46";
  public static final String XML_NS = "http://www.service.example/";
  public static final String SOAP_ACTION = "http://www.service.example/";
  public static final String HELP_EMAIL = "help@service.example";
  public static final String APP_PREFIX = "SF";
  public static final String DEFAULT_LOCALE = "en";
}
