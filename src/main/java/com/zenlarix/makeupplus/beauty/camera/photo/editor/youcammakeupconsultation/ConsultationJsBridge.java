/*
 * Builds javascript: URLs that call named functions in the consultation web page, with one factory
 * method per page function. Each factory pairs a function name with a JavaScriptArgs list, and
 * JavaScriptCall.toJavaScript renders them as javascript:name(arg,...). Boolean and Integer
 * arguments are written bare. Any other value is turned into a string, escaped and wrapped in
 * single quotes. For example, setProductInfoCall("a'b", 3) renders as
 * javascript:setProductInfo('a\'b',3).
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

public final class ConsultationJsBridge {

    public static JsBridge.JsCall showQrCodeCall(String taskId, String js64) {
        return new JavaScriptCall("showQRCode", new JavaScriptArgs(taskId, js64));
    }

    public static JsBridge.JsCall setSomethingCall(String arg1, String arg2) {
        return new JavaScriptCall("setSomeThing", new JavaScriptArgs(arg1, arg2));
    }

    public static JsBridge.JsCall setImageCall(String arg1, String arg2) {
        return new JavaScriptCall("setImage", new JavaScriptArgs(arg1, arg2));
    }

    public static JsBridge.JsCall setAllCollageCall(String localUrl, String consultationUrl) {
        return new JavaScriptCall("setAllCollage", new JavaScriptArgs(localUrl, consultationUrl));
    }

    public static JsBridge.JsCall setAllCollageOnlineCall(String originJs64, String faceJs64) {
        return new JavaScriptCall("setAllCollageOnline", new JavaScriptArgs(originJs64, faceJs64));
    }

    public static JsBridge.JsCall setAllCollageOnlineFailureCall() {
        return new JavaScriptCall("setAllCollageOnlineFailure", new JavaScriptArgs());
    }

    /**
     * Produces exactly the same call as showQrCodeCall: the same function name and the same two
     * quoted arguments.
     */
    public static JsBridge.JsCall showQrCodeWithDataCall(String taskId, String js64) {
        return new JavaScriptCall("showQRCode", new JavaScriptArgs(taskId, js64));
    }

    public static JsBridge.JsCall stopQrCodeGenerationCall(String taskId) {
        return new JavaScriptCall("stopGenerateQRCode", new JavaScriptArgs(taskId));
    }

    /**
     * isEu is a Boolean, so the page receives a bare true or false; enterType is quoted.
     */
    public static JsBridge.JsCall isEuCall(String enterType, boolean isEu) {
        return new JavaScriptCall("isEU", new JavaScriptArgs(enterType, isEu));
    }

    public static JsBridge.JsCall showFreeDialogCall(String html) {
        return new JavaScriptCall("showFreeDialog", new JavaScriptArgs(html));
    }

    public static JsBridge.JsCall setIbonQrCodeCall(String bcId, String userId) {
        return new JavaScriptCall("setIbonQRCode", new JavaScriptArgs(bcId, userId));
    }

    public static JsBridge.JsCall closeDialogCall() {
        return new JavaScriptCall("closeDialog", new JavaScriptArgs());
    }

    public static JsBridge.JsCall setLookDetailCall(String lookJson) {
        return new JavaScriptCall("setLookDetail", new JavaScriptArgs(lookJson));
    }

    public static JsBridge.JsCall setLookDetailOnlineCall(String lookJson) {
        return new JavaScriptCall("setLookDetailOnline", new JavaScriptArgs(lookJson));
    }

    public static JsBridge.JsCall setLookDetailOnlineFailureCall() {
        return new JavaScriptCall("setLookDetailOnlineFailure", new JavaScriptArgs());
    }

    /**
     * itemIndex is boxed to Integer and written as a bare number, for example 3 rather than '3'.
     */
    public static JsBridge.JsCall setProductInfoCall(String data, int itemIndex) {
        return new JavaScriptCall("setProductInfo", new JavaScriptArgs(data, itemIndex));
    }

    /**
     * Five quoted strings followed by bcEnable as a bare number, in this order.
     */
    public static JsBridge.JsCall setAiRecommendSettingCall(String brandId,
                                                   String storeId,
                                                   String guideId,
                                                   String skuGuid,
                                                   String itemGuid,
                                                   int bcEnable) {
        return new JavaScriptCall("setAIRecommendSetting",
                new JavaScriptArgs(brandId, storeId, guideId, skuGuid, itemGuid, bcEnable));
    }

    public static JsBridge.JsCall showWebPageQrCodeCall(String visitedUrl, String title,
                                               String url, int bcEnable) {
        return new JavaScriptCall("showWebPageQRCode",
                new JavaScriptArgs(visitedUrl, title, url, bcEnable));
    }

    public static JsBridge.JsCall returnToQrCodeCall() {
        return new JavaScriptCall("returnToQRCode", new JavaScriptArgs());
    }

    public static JsBridge.JsCall setEventPrefixCall(String prefix) {
        return new JavaScriptCall("setEventPrefix", new JavaScriptArgs(prefix));
    }

    public static JsBridge.JsCall setEnvCall(String env) {
        return new JavaScriptCall("setEnv", new JavaScriptArgs(env));
    }

    public static JsBridge.JsCall showPrPageButtonCall(String visibility) {
        return new JavaScriptCall("showPRpageBtn", new JavaScriptArgs(visibility));
    }

    public static JsBridge.JsCall setVirtualTryOnTypeCall(String allowTryOn) {
        return new JavaScriptCall("setVirtualTryOnType", new JavaScriptArgs(allowTryOn));
    }

    /** Answers the page's "setConsultant" action with the consultant's name. */
    public static JsBridge.JsCall setConsultantCall(String targetId, String consultantName) {
        return new JavaScriptCall("setConsultant", new JavaScriptArgs(targetId, consultantName));
    }

    public static JsBridge.JsCall setUniqueId(String uniqueId) {
        return new JavaScriptCall("setUniqueId", new JavaScriptArgs(uniqueId));
    }

    /** Answers the page's "ibonUpload" action with the uploaded photo's url. */
    public static JsBridge.JsCall ibonUploadResult(String url, String uniqueId) {
        return new JavaScriptCall("ibonUploadResult", new JavaScriptArgs(url, uniqueId));
    }

    private static final class JavaScriptCall implements JsBridge.JsCall {
        private final String functionName;
        private final JavaScriptArgs arguments;

        private JavaScriptCall(String functionName, JavaScriptArgs arguments) {
            this.functionName = Objects.requireNonNull(functionName);
            this.arguments = Objects.requireNonNull(arguments);
        }

        @Override
        public String toJavaScript() {
            // No trailing semicolon is added. With no arguments the result is
            // javascript:closeDialog(), for example.
            return "javascript:" + functionName + "(" + arguments.toJsString() + ")";
        }
    }

    /**
     * The list is fixed at construction. Only Boolean and Integer keep their JavaScript type, so a
     * Long or Double would arrive on the page as a quoted string.
     */
    public static class JavaScriptArgs {
        private final List<Object> values;

        public JavaScriptArgs(Object... args) {
            // Guava's ImmutableList rejects null elements, so passing a null argument to any
            // factory throws NullPointerException here.
            values = ImmutableList.copyOf(args);
        }

        private String toJsString() {
            // Lists.transform is a lazy view, and the Joiner walks it once, converting each
            // argument as it is joined with commas and no spaces.
            return Joiner.on(",").join(Lists.transform(values, new Function<Object, Object>() {
                @Override
                public Object apply(Object input) {
                    return toJsLiteral(input);
                }

                public String toJsLiteral(Object value) {
                    if (value instanceof Boolean) {
                        return String.valueOf(value);
                    } else if (value instanceof Integer) {
                        return String.valueOf(value);
                    } else {
                        return "'" + escapeJsString(String.valueOf(value)) + "'";
                    }
                }
            }));
        }

        private static String escapeJsString(String text) {
            StringBuilder sb = new StringBuilder(text.length() + 16);
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                switch (c) {
                    case '\\':
                        sb.append("\\\\");
                        break;
                    case '\'':
                        sb.append("\\'");
                        break;
                    case '"':
                        sb.append("\\\"");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    default:
                        // U+2028 and U+2029 end a line inside a JavaScript string literal, just
                        // like \n, so they must be escaped too.
                        if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>' || c == '%') {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                        break;
                }
            }
            return sb.toString();
        }
    }
}
