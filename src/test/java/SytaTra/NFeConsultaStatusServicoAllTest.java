/*
 * Runs the program's main end to end against the local HTTPS SOAP server from
 * stubs/SefazStandIn.java and checks the return file it writes. The setup builds keystores with
 * the JDK keytool in one temporary folder, starts the server and waits for its ready line. Each
 * test then calls params to write a parameter file, and consulta to run main and parse one map per
 * RetConsSituacao. The folder and the started processes are shared static state. params.xml and
 * resultado.xml are overwritten on every call, so calls must run one after another.
 */
package SytaTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Roda o programa por main contra o stand-in da SEFAZ (stubs/SefazStandIn.java, hosts em stubs/hosts). */
class NFeConsultaStatusServicoAllTest {

    private static final String ESTADOS = "11 RO 12 AC 13 AM 14 RR 15 PA 16 AP 17 TO 21 MA 22 PI 23 CE 24 RN 25 PB 26 PE "
            + "27 AL 28 SE 29 BA 31 MG 32 ES 33 RJ 35 SP 41 PR 42 SC 43 RS 50 MS 51 MT 52 GO 53 DF";

    private static Path pasta;
    private static final List<Process> processos = new ArrayList<>();

    @BeforeAll
    static void preparaCertificadosEStandIn() throws Exception {
        // keytool runs with this folder as its working directory, so every relative keystore path
        // below lands here.
        pasta = Files.createTempDirectory("nfe-status");
        Files.createDirectories(pasta.resolve("conf"));
        Files.createDirectories(pasta.resolve("outra"));
        // Server key pair. Its keystore and password are handed to the server process below.
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "sefaz", "-dname", "CN=SEFAZ stand-in", "-validity", "30",
                "-keystore", "sefaz.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        // Exporting the server certificate into conf/NFeCacertsAll makes the default param_5
        // folder trust the server.
        keytool("-exportcert", "-alias", "sefaz", "-keystore", "sefaz.p12", "-storepass", "changeit", "-file", "sefaz.cer");
        keytool("-importcert", "-noprompt", "-alias", "sefaz", "-file", "sefaz.cer",
                "-keystore", "conf/NFeCacertsAll", "-storetype", "JKS", "-storepass", "changeit");
        // An unrelated key, so pointing param_5 at outra leaves the server certificate untrusted.
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "outro", "-dname", "CN=Outro servidor", "-validity", "30",
                "-keystore", "outra/NFeCacertsAll", "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit");
        // Client certificate used by the default param_9 and param_11. The server demands a client
        // certificate during the handshake.
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "empresa", "-dname", "CN=EMPRESA LTDA", "-validity", "30",
                "-keystore", "empresa.p12", "-storetype", "PKCS12", "-storepass", "senha123");
        // A start ten days back with one day of validity gives a certificate that has already
        // expired.
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "empresa", "-dname", "CN=EMPRESA LTDA", "-startdate", "-10d", "-validity", "1",
                "-keystore", "expirado.p12", "-storetype", "PKCS12", "-storepass", "senha123");

        // Launched as a single source file on the same JDK. No output file is given, so stdout
        // stays a pipe that can be read next.
        Process standIn = inicia(null, javaBin("java"), "stubs/SefazStandIn.java", pasta.resolve("sefaz.p12").toString(), "changeit");
        // Blocks until the server prints its first line, which happens only after server.start().
        // If the process dies, readLine returns null and the assertion reports it.
        String linha = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        assertTrue(linha != null && linha.contains("ouvindo"), "stand-in nao iniciou: " + linha);
    }

    @AfterAll
    static void encerra() {
        // Stops the server and, if started, tinyproxy, since both are registered by inicia.
        processos.forEach(Process::destroy);
    }

    @ParameterizedTest
    @ValueSource(strings = { "400", "310" })
    void todosOsEstados(String versao) throws Exception {
        List<Map<String, String>> retorno = consulta(params(), "all", "NFe", versao);

        // ESTADOS alternates code and abbreviation, so 54 tokens give 27 expected entries in
        // return order.
        String[] estados = ESTADOS.split(" ");
        assertEquals(estados.length / 2, retorno.size());
        for (int i = 0; i < retorno.size(); i++) {
            // Entry i matches tokens 2i and 2i+1. For example, i=19 gives "35" and "SP".
            assertEquals(estados[2 * i], retorno.get(i).get("UF"));
            assertEquals(estados[2 * i + 1], retorno.get(i).get("NomeUF"));
            // The server always answers 107. xRetorno is the failure message, so the program's
            // reason shows when another cStat comes back.
            assertEquals("107", retorno.get(i).get("cStat"), retorno.get(i).get("xRetorno"));
            assertEquals(versao, retorno.get(i).get("VersionWS"));
        }
    }

    @Test
    void umEstadoNFe400() throws Exception {
        Map<String, String> sp = unico(consulta(params(), "SP", "NFe", "400"));
        assertEquals("35", sp.get("UF"));
        assertEquals("107", sp.get("cStat"), sp.get("xRetorno"));
    }

    @Test
    void umEstadoCTe() throws Exception {
        Map<String, String> mg = unico(consulta(params(), "MG", "CTe", "300"));
        assertEquals("31", mg.get("UF"));
        assertEquals("107", mg.get("cStat"), mg.get("xRetorno"));
    }

    @Test
    void peloProxy() throws Exception {
        // Skipped, not failed, when tinyproxy is absent.
        assumeTrue(new File("/usr/bin/tinyproxy").exists(), "tinyproxy nao instalado");
        int porta;
        // Port 0 makes the OS pick a free port. The socket is closed so tinyproxy can bind it.
        try (ServerSocket livre = new ServerSocket(0)) {
            porta = livre.getLocalPort();
        }
        Path log = pasta.resolve("tinyproxy.log");
        // BasicAuth requires usuario/senha, and ConnectPort 443 allows tunnels only to 443.
        // LogLevel Connect writes the "Accepting" and CONNECT lines checked below.
        Files.writeString(pasta.resolve("tinyproxy.conf"), "Port " + porta + "\nListen 127.0.0.1\nTimeout 60\n"
                + "LogFile \"" + log + "\"\nLogLevel Connect\nMaxClients 10\nBasicAuth usuario senha\nConnectPort 443\n");
        // unshare -m gives tinyproxy its own mount namespace, so stubs/hosts replaces /etc/hosts
        // for the proxy alone. exec with -d keeps tinyproxy in the foreground as the tracked
        // process.
        inicia(pasta.resolve("tinyproxy.out").toFile(), "unshare", "-m", "sh", "-c", "mount --bind "
                + new File("stubs/hosts").getAbsolutePath() + " /etc/hosts && exec tinyproxy -d -c " + pasta.resolve("tinyproxy.conf"));
        // Polls at most 50 times 100 ms (5 s) for the ready line. If it never appears, the test
        // goes on anyway.
        for (int i = 0; i < 50 && !(Files.exists(log) && Files.readString(log).contains("Accepting")); i++) {
            Thread.sleep(100);
        }

        // param_15 "S" turns the proxy on, with host, port, user and password in param_16 to
        // param_19.
        Map<String, String> sp = unico(consulta(params("param_15", "S", "param_16", "localhost", "param_17", "" + porta,
                "param_18", "usuario", "param_19", "senha"), "SP", "NFe", "400"));
        assertEquals("107", sp.get("cStat"), sp.get("xRetorno"));
        // The CONNECT line proves the request was tunnelled through the proxy, not sent directly.
        assertTrue(Files.readString(log).contains("CONNECT nfe.fazenda.sp.gov.br:443"));

        // The wrong proxy password makes the tunnel fail, which the program reports as cStat 999.
        sp = unico(consulta(params("param_15", "S", "param_16", "localhost", "param_17", "" + porta,
                "param_18", "usuario", "param_19", "errada"), "SP", "NFe", "400"));
        assertEquals("999", sp.get("cStat"));
        assertTrue(sp.get("xRetorno").contains("foi possivel conectar ao WEBSERVICE"), sp.get("xRetorno"));
    }

    @Test
    void certificadoComSenhaErradaOuExpirado() throws Exception {
        // Only the password changes. param_9 still points at empresa.p12.
        Map<String, String> erro = unico(consulta(params("param_11", "errada"), "SP", "NFe", "400"));
        assertEquals("999", erro.get("cStat"));
        assertTrue(erro.get("xRetorno").contains("Senha do Certificado Digital esta incorreta"), erro.get("xRetorno"));

        // The default password senha123 also opens expirado.p12, so only the expiry differs.
        erro = unico(consulta(params("param_9", pasta.resolve("expirado.p12").toString()), "SP", "NFe", "400"));
        assertEquals("999", erro.get("cStat"));
        assertTrue(erro.get("xRetorno").contains("Certificado Expirado!"), erro.get("xRetorno"));
    }

    @Test
    void estadoDesconhecidoOuServidorNaoConfiavel() throws Exception {
        // An abbreviation not in ESTADOS is refused with cStat 999.
        Map<String, String> erro = unico(consulta(params(), "XX", "NFe", "400"));
        assertEquals("999", erro.get("cStat"));
        assertTrue(erro.get("xRetorno").contains("metros para Consulta Incorretos"), erro.get("xRetorno"));

        // outra holds no server certificate, so the TLS connection fails.
        erro = unico(consulta(params("param_5", pasta.resolve("outra").toString()), "SP", "NFe", "400"));
        assertEquals("999", erro.get("cStat"));
        assertTrue(erro.get("xRetorno").contains("foi possivel conectar ao WEBSERVICE"), erro.get("xRetorno"));
    }

    /** Arquivo de parametros do programa: ttDadosXMLLoader com param_1 ... param_19 em Base64. */
    private static File params(String... trocas) throws Exception {
        // Map.of is immutable, so it is copied into a HashMap to accept the overrides.
        Map<String, String> valores = new HashMap<>(Map.of(
                "param_3", pasta.toString(), "param_4", pasta.toString(), "param_5", pasta.resolve("conf").toString(),
                "param_9", pasta.resolve("empresa.p12").toString(), "param_11", "senha123", "param_15", "N"));
        // Arguments are name/value pairs. An odd count throws on trocas[i + 1].
        for (int i = 0; i < trocas.length; i += 2) {
            valores.put(trocas[i], trocas[i + 1]);
        }
        StringBuilder xml = new StringBuilder("<ttDadosXMLLoader>");
        // All 19 elements are always written, and any name not set gets "1". The values are Base64
        // of the default-charset bytes, so "N" becomes "Tg==".
        for (int i = 1; i <= 19; i++) {
            String valor = valores.getOrDefault("param_" + i, "1");
            xml.append("<param_").append(i).append(">").append(Base64.getEncoder().encodeToString(valor.getBytes()))
                    .append("</param_").append(i).append(">");
        }
        File arquivo = pasta.resolve("params.xml").toFile();
        Files.writeString(arquivo.toPath(), xml.append("</ttDadosXMLLoader>"));
        return arquivo;
    }

    /** Roda main e le os RetConsSituacao do arquivo de retorno. */
    private static List<Map<String, String>> consulta(File params, String uf, String tipo, String versao) throws Exception {
        File retorno = pasta.resolve("resultado.xml").toFile();
        // Deleting the previous result makes parsing fail if a run writes nothing, instead of
        // reading a stale file.
        retorno.delete();
        // Arguments in order: UF, parameter file, output folder, output base name (read back as
        // resultado.xml), document type and version.
        NFeConsultaStatusServicoAll.main(new String[] { uf, params.getPath(), pasta.toString(), "resultado", tipo, versao });

        NodeList lista = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(retorno)
                .getElementsByTagName("RetConsSituacao");
        List<Map<String, String>> situacoes = new ArrayList<>();
        for (int i = 0; i < lista.getLength(); i++) {
            // LinkedHashMap keeps the child tags in document order. Each tag name maps to its
            // text.
            Map<String, String> campos = new LinkedHashMap<>();
            for (Node campo = lista.item(i).getFirstChild(); campo != null; campo = campo.getNextSibling()) {
                campos.put(((Element) campo).getTagName(), campo.getTextContent());
            }
            situacoes.add(campos);
        }
        return situacoes;
    }

    /**
     * Fails unless exactly one situation came back.
     */
    private static Map<String, String> unico(List<Map<String, String>> retorno) {
        assertEquals(1, retorno.size());
        return retorno.get(0);
    }

    private static void keytool(String... args) throws Exception {
        List<String> comando = new ArrayList<>(List.of(javaBin("keytool")));
        comando.addAll(List.of(args));
        // Merging stderr and reading all output before waitFor keeps a full pipe from blocking
        // keytool. A non-zero exit fails with that output as the message.
        Process p = new ProcessBuilder(comando).directory(pasta.toFile()).redirectErrorStream(true).start();
        String saida = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), saida);
    }

    private static Process inicia(File saida, String... comando) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(comando).redirectErrorStream(true);
        // Without a file, output stays a pipe the caller can read. With one, it goes to that file.
        if (saida != null) {
            pb.redirectOutput(saida);
        }
        Process processo = pb.start();
        processos.add(processo);
        return processo;
    }

    private static String javaBin(String nome) {
        // Uses the bin folder of the JDK running the tests.
        return System.getProperty("java.home") + "/bin/" + nome;
    }
}
