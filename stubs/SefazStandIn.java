/*
 * Stand-in (substituto) dos web services de Status do Servico da SEFAZ, que nao existem nesta maquina:
 * um servidor HTTPS SOAP 1.2 em 127.0.0.1:443 (a porta SSL_PORT do programa) que exige o certificado
 * do cliente no handshake, como a SEFAZ, e responde as tres consultas de status que recebe
 * (NFeStatusServico4, NfeStatusServico2 e CteStatusServico), qualquer que seja o caminho da URL.
 * A resposta e montada a partir da requisicao: versao, tpAmb e cUF dela, cStat 107, dhRecbto agora.
 * Nao e a SEFAZ: e para os testes e para experimentar o programa (ver README, com stubs/hosts).
 *
 * Uso: java stubs/SefazStandIn.java <keystore PKCS12 do servidor> <senha>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SefazStandIn {

    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    private static final String WSDL = "http://www.portalfiscal.inf.br/";

    /** Elemento do Body da requisicao (namespace do servico + nome) -> elemento do Body da resposta. */
    private static final Map<String, String> OPERACOES = Map.of(
            WSDL + "nfe/wsdl/NFeStatusServico4 nfeDadosMsg", "nfeResultMsg",
            WSDL + "nfe/wsdl/NfeStatusServico2 nfeDadosMsg", "nfeStatusServicoNF2Result",
            WSDL + "cte/wsdl/CteStatusServico cteDadosMsg", "cteStatusServicoCTResult");

    public static void main(String[] args) throws Exception {
        char[] senha = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream entrada = new FileInputStream(args[0])) {
            keyStore.load(entrada, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[] { new CertificadoDoCliente() }, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParams = ssl.getDefaultSSLParameters();
                sslParams.setNeedClientAuth(true);
                params.setSSLParameters(sslParams);
            }
        });
        server.createContext("/", SefazStandIn::responde);
        server.start();
        System.out.println("SEFAZ stand-in ouvindo em https://127.0.0.1:443");
    }

    private static void responde(HttpExchange troca) throws IOException {
        int status = 200;
        String corpo;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document requisicao = dbf.newDocumentBuilder().parse(troca.getRequestBody());
            Element dados = primeiroElemento(requisicao.getElementsByTagNameNS(SOAP12, "Body").item(0));
            String servico = dados.getNamespaceURI();
            String resultado = OPERACOES.get(servico + " " + dados.getLocalName());
            if (resultado == null) {
                throw new IllegalArgumentException("Operacao desconhecida: " + servico + " " + dados.getLocalName());
            }
            corpo = "<" + resultado + " xmlns=\"" + servico + "\">" + retorno(primeiroElemento(dados), requisicao)
                    + "</" + resultado + ">";
        } catch (Exception e) {
            status = 500;
            corpo = "<env:Fault><env:Code><env:Value>env:Sender</env:Value></env:Code><env:Reason>"
                    + "<env:Text xml:lang=\"pt\">" + e.getMessage() + "</env:Text></env:Reason></env:Fault>";
        }
        byte[] resposta = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><env:Envelope xmlns:env=\"" + SOAP12 + "\"><env:Body>"
                + corpo + "</env:Body></env:Envelope>").getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        troca.sendResponseHeaders(status, resposta.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(resposta);
        }
    }

    /** retConsStatServ (NF-e) ou retConsStatServCte (CT-e), no namespace do consStatServ / consStatServCte recebido. */
    private static String retorno(Element consulta, Document requisicao) {
        String nome = "ret" + Character.toUpperCase(consulta.getLocalName().charAt(0)) + consulta.getLocalName().substring(1);
        String cUF = texto(consulta, "cUF");
        if (cUF == null) {
            cUF = texto((Element) requisicao.getElementsByTagNameNS(SOAP12, "Header").item(0), "cUF");
        }
        if (cUF == null) {
            throw new IllegalArgumentException("cUF nao informado");
        }
        return "<" + nome + " versao=\"" + consulta.getAttribute("versao") + "\" xmlns=\"" + consulta.getNamespaceURI() + "\">"
                + "<tpAmb>" + texto(consulta, "tpAmb") + "</tpAmb>"
                + "<cStat>107</cStat><xMotivo>Serviço em Operação</xMotivo>"
                + "<cUF>" + cUF + "</cUF>"
                + "<dhRecbto>" + OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS) + "</dhRecbto>"
                + "</" + nome + ">";
    }

    private static Element primeiroElemento(Node pai) {
        for (Node filho = pai.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
            if (filho.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) filho;
            }
        }
        throw new IllegalArgumentException("Elemento " + pai.getNodeName() + " vazio");
    }

    private static String texto(Element pai, String nome) {
        NodeList lista = pai == null ? null : pai.getElementsByTagNameNS("*", nome);
        return lista == null || lista.getLength() == 0 ? null : lista.item(0).getTextContent();
    }

    /** Como a SEFAZ, exige o certificado do cliente no handshake e recusa um certificado fora da validade. */
    private static class CertificadoDoCliente implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            chain[0].checkValidity();
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Somente servidor");
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
