/*
 * Reads values out of HTML meta tags using the jsoup parser. getMetaFromHtmlByName is the general
 * lookup: it parses a page and returns the content of the first meta tag with a given name
 * attribute. getHtml runs the same idea on a built-in sample page, but it works on the serialized
 * tag text rather than on attributes, and it prints what it finds instead of returning it. The two
 * methods share no state and can be called in any order.
 */
package com.renbenix.wdmj.common;

public class HtmlUtils {

	/**
	 * The content of the first meta tag whose name is metaName (e.g. "fullway:token"), or "" when the
	 * page is null or has no such tag.
	 */
	public static String getMetaFromHtmlByName(String html, String metaName) {
		// Either argument being null ends the lookup early with "", which is the same result as a
		// page that lacks the tag, so callers can't tell the two cases apart.
		if (html == null || metaName == null) {
			return "";
		}
		// jsoup parses leniently and select returns the meta elements in document order, so when
		// several tags share the name, the earliest one wins.
		for (org.jsoup.nodes.Element meta : org.jsoup.Jsoup.parse(html).select("meta")) {
			// attr gives "" when a tag has no name attribute, so such tags never match a non-empty
			// metaName. The comparison is exact and case-sensitive.
			if (metaName.equals(meta.attr("name"))) {
				// A matching tag without a content attribute also yields "", because attr returns
				// "" for a missing attribute.
				return meta.attr("content");
			}
		}
		return "";
	}

	// Parses an embedded HTML page, finds the fullway token meta tag and prints its value.
	public static void getHtml(){
		// The sample page is built once here and only read afterwards, so nothing else depends on
		// the buffer type.
		StringBuffer html = new StringBuffer();
		html.append("\n<!DOCTYPE html>\n" +
				"<html lang=\"zh-cn\"><head>\n" +
				"<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\n" +
				"    <meta charset=\"UTF-8\">\n" +
				"    <meta http-equiv=\"pragma\" content=\"no-cache\">\n" +
				"    <meta http-equiv=\"Cache-Control\" content=\"no-store, must-revalidate\">\n" +
				"    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=0\">\n" +
				"    <meta name=\"fullway:keywords\" content=\"ExampleHealth\">\n" +
				"    <meta name=\"fullway:token\" content=\"YOUR_TOKEN\">\n" +
				"    <title>健康云</title>\n" +
				"    <link rel=\"stylesheet\" type=\"text/css\" href=\"/business-facade-huayan/css/app.css\">\n" +
				"</head>\n" +
				"<body class=\"\">\n" +
				"    <div class=\"app-box H5FullscreenPage-wrap\">\n" +
				"        <div class=\"page-00\" style=\"height: 80%\">\n" +
				"            <div class=\"change\">\n" +
				"                <a href=\"http://www.healthapp.example/healthcloud2/doctor-index.html\"><span>去下载医生端 &gt;&gt;</span></a>\n" +
				"            </div>\n" +
				"            <div style=\"padding-top: 100px;\" class=\"logo\"><img src=\"/business-facade-huayan/imgs/a38623f41453171512147.png\"></div>\n" +
				"            <div style=\"padding-top: 60px; padding-bottom: 10%;\" class=\"title\">健康云</div>\n" +
				"            <div style=\"padding-top: 10px;\" onclick=\"isOpenUrl(this)\" url=\"http://www.healthapp.example/download/patient-healthcloud_03.apk\" class=\"android\"><img src=\"/business-facade-huayan/imgs/btn-android.png\"></div>\n" +
				"            <div style=\"padding-top: 10px;\" onclick=\"isOpenUrl(this)\" url=\"https://itunes.apple.com/cn/app/health-app/idYOUR_APP_ID?mt=8\" class=\"iphone\"><img src=\"/business-facade-huayan/imgs/btn-iphone.png\"></div>\n" +
				"        </div>\n" +
				"        <div class=\"page-01\">\n" +
				"            <div style=\"padding-top: 80px;\" class=\"title01\">亲情健康</div>\n" +
				"            <div class=\"content01\">时刻关注家人健康<br>是我们应尽的责任</div>\n" +
				"            <div style=\"padding-top: 6%;\" class=\"icon01\"><img style=\"width: 400px;\" src=\"/business-facade-huayan/imgs/aa_01.png\"></div>\n" +
				"        </div>\n" +
				"        <div class=\"page-02\">\n" +
				"            <div style=\"padding-top: 80px;\" class=\"title02\">有医可寻</div>\n" +
				"            <div class=\"content02\">签约你的家庭医生<br>提供医疗全程服务</div>\n" +
				"            <div style=\"padding-top: 6%;\" class=\"icon01\"><img style=\"width: 400px;\" src=\"/business-facade-huayan/imgs/aa_02.png\"></div>\n" +
				"        </div>\n" +
				"        <div class=\"page-03\">\n" +
				"            <div style=\"padding-top: 80px;\" class=\"title03\">慢病管理</div>\n" +
				"            <div class=\"content03\">你的慢病管理梦想<br>家庭医生与你同行</div>\n" +
				"            <div style=\"padding-top: 6%;\" class=\"icon01\"><img style=\"width: 400px;\" src=\"/business-facade-huayan/imgs/aa_03.png\"></div>\n" +
				"        </div>\n" +
				"        <div class=\"page-04\">\n" +
				"            <div style=\"padding-top: 80px;\" class=\"title02\">电子病历</div>\n" +
				"            <div class=\"content02\">你的电子健康档案<br>随时随地轻松查阅</div>\n" +
				"            <div style=\"padding-top: 6%;\" class=\"icon01\"><img style=\"width: 400px;\" src=\"/business-facade-huayan/imgs/aa_04.png\"></div>\n" +
				"        </div>\n" +
				"        <div class=\"page-05\">\n" +
				"            <div style=\"padding-top: 80px;\" class=\"title05\">全程健康  全程服务</div>\n" +
				"            <div class=\"content05\">现在开始下载</div>\n" +
				"            <div style=\"padding-top: 10px;\" onclick=\"isOpenUrl(this)\" url=\"http://www.healthapp.example/download/patient-healthcloud_03.apk\" class=\"android\"><img src=\"/business-facade-huayan/imgs/btn-android.png\"></div>\n" +
				"            <div style=\"padding-top: 10px;\" onclick=\"isOpenUrl(this)\" url=\"https://itunes.apple.com/cn/app/health-app/idYOUR_APP_ID?mt=8\" class=\"iphone\"><img src=\"/business-facade-huayan/imgs/btn-iphone.png\"></div>\n" +
				"            <div class=\"qrcode\"><img src=\"/business-facade-huayan/imgs/qrcode.jpg\"></div>\n" +
				"            <div class=\"qrcode-msg\">扫描关注微信公众微信号</div>\n" +
				"    </div>\n" +
				"</div>\n" +
				"<script src=\"/business-facade-huayan/js/zepto.js\"></script>\n" +
				"<script src=\"/business-facade-huayan/js/app.js\"></script>\n" +
				"\n\n" +
				"</body></html>");

		try {
			// Serializing the selected elements gives one meta tag per line; splitting on the word
			// "meta" then cuts that text into fragments. For the token tag, one fragment starts as
			// ` name="fullway:token" content="YOUR_TOKEN">`. Any content value that itself
			// contains "meta" would be cut in the middle.
			for (String part : org.jsoup.Jsoup.parse(html.toString()).select("meta").toString().split("meta")) {
				if (part.contains("name=\"fullway:token\"")) {
					// Stripping the name text, the `content="` prefix and the closing `">` leaves
					// the token value, with trim removing the surrounding whitespace.
					String content = part.replace("name=\"fullway:token\"", "")
							.replace("content=\"", "").replace("\">", "").trim();
					System.out.println("Exception:" + content);
				}
			}
		} catch (Exception e) {
			// Any exception from parsing or string handling is printed here rather than thrown, so
			// getHtml always returns normally.
			System.out.println("Exception:" + e);
		}
	}

}
