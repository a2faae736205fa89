/*
 * Opens TLS client connections for commons-httpclient's https protocol, either straight to the
 * host or through an HTTP proxy tunnel opened with CONNECT. Every createSocket variant first
 * connects a plain TCP socket, optionally tunnels it, and then layers TLS over it with a handshake
 * started at once. The TLS context is built lazily on the first handshake and then cached. It
 * trusts only the certificates in the JKS file from setFileCacerts, and it always presents the
 * client certificate and private key given to the constructor. Proxy and truststore settings must
 * therefore be set before the first connection.
 */
package SytaTra;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Socket factory do protocolo https do commons-httpclient: apresenta o Certificado Digital A1
 * do cliente ao WEBSERVICE, confia somente nos servidores do arquivo Cacerts e, se informado,
 * abre o tunel pelo Proxy (CONNECT).
 */
public class SocketFactoryDinamico implements SecureProtocolSocketFactory {

    /**
     * Password used to open the truststore file in getSSLContext.
     */
    private static final String SENHA_CACERTS = "changeit";

    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private String fileCacerts;
    /**
     * Built once by getSSLContext and reused for every connection, so changing fileCacerts after
     * the first handshake has no effect.
     */
    private SSLContext sslContext;
    /**
     * A null value selects a direct connection in conecta. It stays null unless setDadosProxy
     * receives "S".
     */
    private String serverProxy;
    private int portaProxy;
    private String userProxy;
    private String senhaProxy;

    public SocketFactoryDinamico(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public void setFileCacerts(String arquivo) {
        this.fileCacerts = arquivo;
    }

    /**
     * The flag must equal "S" exactly, case-sensitive; any other value leaves earlier proxy
     * settings unchanged. A non-numeric port throws NumberFormatException, and a null flag throws
     * NullPointerException.
     */
    public void setDadosProxy(String usaProxy, String server, String porta, String user, String senha) {
        if (usaProxy.equals("S")) {
            this.serverProxy = server;
            this.portaProxy = Integer.parseInt(porta);
            this.userProxy = user;
            this.senhaProxy = senha;
        }
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
                               HttpConnectionParams params) throws IOException, UnknownHostException {
        // Per Socket.connect, 0 means no connect timeout, which also applies when no params are
        // given.
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        Socket socket = new Socket();
        // The socket is bound to the requested local address and port before connecting.
        socket.bind(new InetSocketAddress(localAddress, localPort));
        return conecta(socket, host, port, timeout);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
            throws IOException, UnknownHostException {
        return createSocket(host, port, localAddress, localPort, null);
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return conecta(new Socket(), host, port, 0);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
        // Starting the handshake here makes certificate and trust failures surface from
        // createSocket rather than on the first read or write.
        sslSocket.startHandshake();
        return sslSocket;
    }

    /**
     * The order is fixed: TCP connect, then the proxy tunnel, then TLS. TLS bytes may only flow
     * once the proxy has answered 200.
     */
    private Socket conecta(Socket socket, String host, int port, int timeout) throws IOException {
        if (serverProxy == null) {
            socket.connect(new InetSocketAddress(host, port), timeout);
        } else {
            socket.connect(new InetSocketAddress(serverProxy, portaProxy), timeout);
            abreTunelProxy(socket, host, port);
        }
        // Passing true for autoClose means closing the TLS socket also closes the underlying TCP
        // socket.
        return createSocket(socket, host, port, true);
    }

    private void abreTunelProxy(Socket socket, String host, int port) throws IOException {
        StringBuilder connect = new StringBuilder();
        // For example, host a.b and port 443 produce the request line "CONNECT a.b:443 HTTP/1.1".
        connect.append("CONNECT ").append(host).append(":").append(port).append(" HTTP/1.1\r\n");
        connect.append("Host: ").append(host).append(":").append(port).append("\r\n");
        if (userProxy != null && !userProxy.isEmpty()) {
            // Basic credentials are user:password encoded in ISO-8859-1 and then Base64.
            String credenciais = userProxy + ":" + senhaProxy;
            connect.append("Proxy-Authorization: Basic ")
                    .append(Base64.getEncoder().encodeToString(credenciais.getBytes(StandardCharsets.ISO_8859_1)))
                    .append("\r\n");
        }
        connect.append("\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(connect.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();

        InputStream in = socket.getInputStream();
        String statusLine = leLinha(in);
        // Every header line up to the blank line is consumed so the stream is positioned exactly
        // where the tunnelled TLS data begins.
        while (!leLinha(in).isEmpty()) {
            // descarta os cabecalhos da resposta do Proxy
        }
        // For example, "HTTP/1.1 200 Connection established" splits so that the second token is
        // 200. A 407 reply or an empty line closes the socket and throws.
        String[] partes = statusLine.split(" ");
        if (partes.length < 2 || !partes[1].equals("200")) {
            socket.close();
            throw new IOException("Proxy " + serverProxy + ":" + portaProxy + " recusou o tunel - " + statusLine);
        }
    }

    /**
     * Reads one byte at a time with no buffering, so no byte past the line is taken from the
     * stream the TLS layer will read. CR is dropped and each byte becomes one char. End of stream
     * before LF throws.
     */
    private static String leLinha(InputStream in) throws IOException {
        StringBuilder linha = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new IOException("Proxy fechou a conexao");
            }
            if (c != '\r') {
                linha.append((char) c);
            }
        }
        return linha.toString();
    }

    private SSLContext getSSLContext() throws IOException {
        if (sslContext != null) {
            return sslContext;
        }
        try {
            KeyStore cacerts = KeyStore.getInstance("JKS");
            try (InputStream entrada = new FileInputStream(fileCacerts)) {
                cacerts.load(entrada, SENHA_CACERTS.toCharArray());
            }
            // Trust comes only from the certificates loaded from the file, not from the JVM
            // defaults.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(cacerts);

            SSLContext contexto = SSLContext.getInstance("TLS");
            contexto.init(new KeyManager[] { new KeyManagerCertificado() },
                    trustManagerFactory.getTrustManagers(), null);
            sslContext = contexto;
            return contexto;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Apresenta sempre o Certificado Digital do cliente. */
    private class KeyManagerCertificado implements X509KeyManager {

        /**
         * One fixed alias is used. getCertificateChain and getPrivateKey ignore the alias they
         * receive and return the constructor's pair, and the chain holds only that single
         * certificate.
         */
        private static final String ALIAS = "certificado";

        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return ALIAS;
        }

        /**
         * A null result here offers no server identity, since the key manager is used only on the
         * client side.
         */
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        public X509Certificate[] getCertificateChain(String alias) {
            return new X509Certificate[] { certificate };
        }

        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[] { ALIAS };
        }

        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        public PrivateKey getPrivateKey(String alias) {
            return privateKey;
        }
    }
}
