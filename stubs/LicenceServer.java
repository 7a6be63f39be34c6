// 注册（授权）服务器的替身，不是真正的服务器：CGlobalFun.GetKeyFromServer向它申请验证码，
// 它读取请求后一律拒绝（应答FAIL），从不发放验证码。
// 启动：java stubs/LicenceServer.java （监听127.0.0.1上CGlobalFun.SERVER_PORT端口）
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
	public static final int SERVER_PORT = 8765;//与CGlobalFun.SERVER_PORT相同

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", SERVER_PORT), 0);
		server.createContext("/reg", exchange -> {
			String strReq = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("refused: " + strReq.replaceAll("pswd=[^&]*", "pswd=***"));
			byte[] answer = "FAIL".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		System.out.println("licence server stand-in listening on 127.0.0.1:" + SERVER_PORT);
	}
}
