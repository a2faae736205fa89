/*
 * Command-line tool that asks the NF-e or CT-e status web services of Brazilian states whether
 * their status service is up, for one state or, with NF-e, for every state, and writes the answers
 * as one XML file. main reads up to six positional arguments, pulls Base64-coded settings from a
 * parameter XML through readXmlParam, decodes them with descriptoGrafaArquivo, loads the client
 * certificate from a PKCS#12 file and registers an https socket factory built from it. It then
 * calls consultaStatusNFe3, consultaStatusNFe4 or consultaStatusCTe once per state; each sends a
 * status request through a generated Axis2 stub, reads cStat and xMotivo from the reply and
 * appends a RetConsSituacao element to the shared static xmlReturn buffer. All state lives in
 * static fields, so the helper methods only work after main has filled them, and the error paths
 * write their reports into the same result file.
 */
package SytaTra;

import br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub;
import br.inf.portalfiscal.www.nfe.wsdl.statusservico.NfeStatusServico2Stub;
import br.inf.portalfiscal.www.nfe_400.wsdl.NFeStatusServico4.NFeStatusServico4Stub;
import biz.source_code.base64Coder.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Has no instance state: every method is static and they pass data to each other through the
 * static fields below, so one run of main is the unit of work and all calls in it share one result
 * buffer.
 */
public class NFeConsultaStatusServicoAll {

    /**
     * Default https port used when the certificate-backed socket factory is registered with
     * commons-httpclient in main.
     */
    private static final int SSL_PORT = 443;

    //Arquivo XML - XML PARAM
    static String DeCriptohost = null;
    static String DeCriptouser = null;
    static String DeCriptopassword = null;
    static String DeCriptocPastaSalvaXml = null;
    static String DeCriptoTipoCertif = null;
    static String DeCriptoSenhaCertif = null;
    static String DeCriptoCaminhoCert = null;
    static String DeCriptocPastaErro = null;
    static String DeCriptocPastaConf = null;
    static String DeCriptocEpCodigo = null;
    static String DeCriptocEstabCodigo = null;
    static String DeCriptocIdFeder = null;
    static String DeCriptoTipoMail = null;
    static String DeCriptoUsaProxy = null;
    static String DeCriptoServerProxy = null;
    static String DeCriptoPortaProxy = null;
    static String DeCriptoUserProxy = null;
    static String DeCriptoSenhaProxy = null;


    /**
     * Raw values exactly as stored in the parameter XML, still Base64-coded; main fills them with
     * readXmlParam and descriptoGrafaArquivo then decodes each into the matching DeCripto field,
     * so the two steps must run in that order.
     */
    static String Criptohost = null;
    static String Criptouser = null;
    static String Criptopassword = null;
    static String CriptocPastaSalvaXml = null;
    static String CriptoTipoCertif = null;
    static String CriptoSenhaCertif = null;
    static String CriptoCaminhoCert = null;
    static String CriptocPastaErro = null;
    static String CriptocPastaConf = null;
    static String CriptocEpCodigo = null;
    static String CriptocEstabCodigo = null;
    static String CriptocIdFeder = null;
    static String CriptoTipoMail = null;
    static String CriptoUsaProxy = null;
    static String CriptoServerProxy = null;
    static String CriptoPortaProxy = null;
    static String CriptoUserProxy = null;
    static String CriptoSenhaProxy = null;
    /**
     * Holds the latest cStat and xMotivo text built by readXmlFromStringStatus; in the all-states
     * run each query overwrites it, so only the last state's text remains.
     */
    static String StatusServico = null;
    /**
     * First argument: a two-letter state abbreviation such as SP, or the exact lowercase word all
     * to query NF-e for every state.
     */
    static String UFConsult = null;
    /**
     * Second argument: the parameter XML whose ttDadosXMLLoader element carries the Base64-coded
     * settings.
     */
    static File XmlParam = null;
    /**
     * Third argument: folder where the result file, and the request copy made by
     * consultaStatusNFe4, are written.
     */
    static String CaminhoSalvaResult = null;
    /**
     * Fourth argument: base file name; the result is written as this name plus .xml inside the
     * folder above.
     */
    static String pNomeArqSalva = null;
    /**
     * Result document built up across calls. main starts it with the XML declaration and wraps the
     * per-state entries in a retConsSit element, while each consulta method appends a
     * RetConsSituacao entry for its state whether the call succeeds or fails.
     */
    static StringBuilder xmlReturn = null;
    /**
     * Fifth argument: the exact text CTe selects the CT-e service in the single-state path; any
     * other value means NF-e.
     */
    static String pTipoConsulta = null;
    /**
     * Copies of the decoded mail and proxy settings; the proxy values reach the socket factory
     * only when UsaProxy is exactly S.
     */
    static String TipoEmail = null;
    static String UsaProxy = null;
    static String ServerProxy = null;
    static String PortaProxy = null;
    static String UserProxy = null;
    static String SenhaProxy = null;
    /**
     * Sixth argument, echoed into every VersionWS tag; exactly 310 selects the NF-e 3.10 services
     * and any other value the 4.00 ones.
     */
    static String versionService = null;

    /**
     * Runs one query end to end and tries to leave a result file behind on each path: a
     * certificate password error, an expired certificate and any exception caught by the outer
     * handler each write a retConsSit document with cStat 999 in place of a reply. Argument order
     * is state, parameter file, output folder, file name, query type and service version.
     */
    public static void main(String[] args) throws IOException {

        //Gerando o StringBuilder do RETURN
        xmlReturn = new StringBuilder();
        // The declaration goes in first so every later path, success or error, appends its
        // elements after it.
        xmlReturn.append("<?xml version='1.0' encoding='ISO-8859-1'?>");

        String cCodUF;

        try{

            // Positional arguments are copied by index; arguments past the sixth are ignored, and
            // any that are missing leave their field null.
            for (int i = 0; i < args.length; i++){
                if (i == 0){
                    UFConsult = args[i];
                }
                if (i == 1){
                    XmlParam = new File(args[i]);
                }
                if (i == 2) {
                    CaminhoSalvaResult = args[i];
                }
                if (i == 3) {
                    pNomeArqSalva = args[i];
                }
                if (i == 4) {
                    pTipoConsulta = args[i];
                }
                if (i == 5) {
                    versionService = args[i];
                }
            }

            // cCodUF only feeds the UF tag of the two certificate error reports below; the word
            // all in any letter case becomes Todas there.
            cCodUF = UFConsult;
            if (cCodUF.toLowerCase().equals("all")) {
                cCodUF = "Todas";
            }

            // Each call reparses the parameter file and returns one setting by the numeric
            // selector defined in readXmlParam; for example selector 7 maps to param_9, which
            // becomes the certificate path after decoding. Selectors 12 and 13 are not requested
            // here.
            Criptohost = readXmlParam(XmlParam, 1);
            Criptouser = readXmlParam(XmlParam, 2);
            Criptopassword = readXmlParam(XmlParam, 3);
            CriptocPastaSalvaXml = readXmlParam(XmlParam, 4);
            CriptoTipoCertif = readXmlParam(XmlParam, 5);
            CriptoSenhaCertif = readXmlParam(XmlParam, 6);
            CriptoCaminhoCert = readXmlParam(XmlParam, 7);
            CriptocPastaErro = readXmlParam(XmlParam, 8);
            CriptocPastaConf = readXmlParam(XmlParam, 9);
            CriptocEpCodigo = readXmlParam(XmlParam, 10);
            CriptocEstabCodigo = readXmlParam(XmlParam, 11);
            CriptoTipoMail = readXmlParam(XmlParam, 14);
            CriptoUsaProxy = readXmlParam(XmlParam, 15);
            CriptoServerProxy = readXmlParam(XmlParam, 16);
            CriptoPortaProxy = readXmlParam(XmlParam, 17);
            CriptoUserProxy = readXmlParam(XmlParam, 18);
            CriptoSenhaProxy = readXmlParam(XmlParam, 19);

            //Descriptografa o XML
            descriptoGrafaArquivo(null);

            //Arquivo do Certificado do Cliente (pkcs12)
            String caminhoDoCertificadoDoCliente = DeCriptoCaminhoCert;

            //Senha do Certificado do CLiente
            String senhaDoCertificadoDoCliente = DeCriptoSenhaCertif;

            //Arquivo Cacerts usado para todos os estados
            String arquivoCacertsGeradoParaCadaEstado = DeCriptocPastaConf+"/NFeCacertsAll";

            //Parametros de Mail e Proxy
            TipoEmail = DeCriptoTipoMail;
            // The proxy check and the socket factory below read these copies, not the DeCripto
            // fields directly.
            UsaProxy = DeCriptoUsaProxy;
            ServerProxy = DeCriptoServerProxy;
            PortaProxy = DeCriptoPortaProxy;
            UserProxy = DeCriptoUserProxy;
            SenhaProxy = DeCriptoSenhaProxy;

            // load the key entry from p12 file and the keystore password
            InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
            // PKCS#12 key store; the certificate password is used both to open the store and,
            // further down, to read the private key.
            KeyStore ks = KeyStore.getInstance("pkcs12");
            try{
                // A wrong password or a damaged file makes load throw IOException, which is
                // answered here with a single error entry instead of reaching the generic handler
                // at the end of main.
                ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
            }catch(IOException e){
                xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
                xmlReturn.append("<RetConsSituacao>");
                xmlReturn.append("<VersionWS>").append(versionService).append("</VersionWS>");
                xmlReturn.append("<UF>").append(cCodUF).append("</UF>");
                xmlReturn.append("<NomeUF>").append("TODOS").append("</NomeUF>");
                xmlReturn.append("<cStat>").append("999").append("</cStat>");
                xmlReturn.append("<xRetorno>").append("ERRO - Senha do Certificado Digital esta incorreta ou Certificado inválido.").append("</xRetorno>");
                xmlReturn.append("</RetConsSituacao>");
                xmlReturn.append("</retConsSit>");
                //Grava o arquivo de RETORNO
                File returnConsulta = new File(CaminhoSalvaResult+"/"+pNomeArqSalva+".xml");
                // An existing result file of the same name is deleted first, then the whole buffer
                // is printed into a new one.
                if(returnConsulta.exists() && returnConsulta.isFile()){
                    returnConsulta.delete();
                }
                FileWriter writer = new FileWriter(returnConsulta);
                PrintWriter saida = new PrintWriter(writer);
                saida.print(xmlReturn);
                saida.close();
                writer.close();
                // Returning here stops main before the socket factory is built, so no state is
                // queried.
                return;
            }

            // Starts empty; if the store holds no aliases at all, getCertificate and getKey below
            // are asked for the empty alias.
            String alias = "";

            // Pega o alias do Certificado do Cliente
            Enumeration<String> aliasesEnum = ks.aliases();
            // Stops at the first alias that holds a private key; if none does, alias keeps the
            // last alias enumerated.
            while (aliasesEnum.hasMoreElements()) {
                alias = aliasesEnum.nextElement();
                if (ks.isKeyEntry(alias)) {
                    break;
                }
            }
            // The certificate and private key of the chosen alias are handed to
            // SocketFactoryDinamico below; the key is read with the same password that opened the
            // store.
            X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

            try {
                // checkValidity compares the current time with the certificate validity period;
                // only the expired case is caught here, and a certificate that is not yet valid
                // raises a different exception that goes on to the outer handler.
                certificate.checkValidity();
            } catch (CertificateExpiredException e) {
                xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
                xmlReturn.append("<RetConsSituacao>");
                xmlReturn.append("<VersionWS>").append(versionService).append("</VersionWS>");
                xmlReturn.append("<UF>").append(cCodUF).append("</UF>");
                xmlReturn.append("<NomeUF>").append("TODOS").append("</NomeUF>");
                xmlReturn.append("<cStat>").append("999").append("</cStat>");
                xmlReturn.append("<xRetorno>").append("ERRO - Certificado Expirado!").append("</xRetorno>");
                xmlReturn.append("</RetConsSituacao>");
                xmlReturn.append("</retConsSit>");
                //Grava o arquivo de RETORNO
                File returnConsulta = new File(CaminhoSalvaResult+"/"+pNomeArqSalva+".xml");
                if(returnConsulta.exists() && returnConsulta.isFile()){
                    returnConsulta.delete();
                }
                FileWriter writer = new FileWriter(returnConsulta);
                PrintWriter saida = new PrintWriter(writer);
                saida.print(xmlReturn);
                saida.close();
                writer.close();
                return;
            }

            // Cria o socket factory.
            SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
            // The trust store file is fixed per installation: the decoded configuration folder
            // plus NFeCacertsAll, shared by every state.
            socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);
            // Proxy settings are passed only when the decoded flag is exactly S; for any other
            // value setDadosProxy is not called.
            if (UsaProxy.equals("S")){
                socketFactoryDinamico.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy);
            }

            // registerProtocol stores the factory in commons-httpclient's static scheme registry
            // under https, so it applies to every later https lookup in this JVM and has to be in
            // place before the queries below open their connections.
            Protocol protocol = new Protocol("https",socketFactoryDinamico,SSL_PORT);
            Protocol.registerProtocol("https",protocol);

            /*
            ** Emitentes
            ** 11 - RO ** 12 - AC ** 13 - AM ** 14 - RR ** 15 - PA ** 16 - AP ** 17 - TO ** 21 - MA ** 22 - PI ** 23 - CE ** 24 - RN ** 25 - PB ** 26 - PE
            ** 27 - AL ** 28 - SE ** 29 - BA ** 31 - MG ** 32 - ES ** 33 - RJ ** 35 - SP ** 41 - PR ** 42 - SC ** 43 - RS ** 50 - MS ** 51 - MT ** 52 - GO ** 53 - DF
            */
            String pCodUF = null;
            String urlAdress = null;
            // Exact match on lowercase all; this branch queries NF-e only, does not look at
            // pTipoConsulta, and writes one RetConsSituacao per state inside a single retConsSit.
            if (UFConsult.equals("all")) {
                xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
                // Version 310 uses the 3.10 request. The calls run one after another in state-code
                // order from 11 to 53, 27 in all, so the entries appear in that order; a
                // connection failure in one state is caught inside the call and the remaining
                // states are still queried.
                if (versionService.equals("310")){
                    // Several states point at the same shared endpoint and differ only by the
                    // numeric state code they send in the request.
                    consultaStatusNFe3("11", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "RO");
                    consultaStatusNFe3("12", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "AC");
                    consultaStatusNFe3("13", new URL("https://nfe.sefaz.am.gov.br/services2/services/NfeStatusServico2"), "AM");
                    consultaStatusNFe3("14", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "RR");
                    consultaStatusNFe3("15", new URL("https://www.sefazvirtual.fazenda.gov.br/NfeStatusServico2/NfeStatusServico2.asmx"), "PA");
                    consultaStatusNFe3("16", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "AP");
                    consultaStatusNFe3("17", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "TO");
                    consultaStatusNFe3("21", new URL("https://www.sefazvirtual.fazenda.gov.br/NfeStatusServico2/NfeStatusServico2.asmx"), "MA");
                    consultaStatusNFe3("22", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "PI");
                    consultaStatusNFe3("23", new URL("https://nfe.sefaz.ce.gov.br/nfe2/services/NfeStatusServico2?wsdl"), "CE");
                    consultaStatusNFe3("24", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "RN");
                    consultaStatusNFe3("25", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "PB");
                    consultaStatusNFe3("26", new URL("https://nfe.sefaz.pe.gov.br/nfe-service/services/NfeStatusServico2"), "PE");
                    consultaStatusNFe3("27", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "AL");
                    consultaStatusNFe3("28", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "SE");
                    consultaStatusNFe3("29", new URL("https://nfe.sefaz.ba.gov.br/webservices/NfeStatusServico/NfeStatusServico.asmx"), "BA");
                    consultaStatusNFe3("31", new URL("https://nfe.fazenda.mg.gov.br/nfe2/services/NfeStatus2"), "MG");
                    consultaStatusNFe3("32", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "ES");
                    consultaStatusNFe3("33", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "RJ");
                    consultaStatusNFe3("35", new URL("https://nfe.fazenda.sp.gov.br/ws/nfestatusservico2.asmx"), "SP");
                    consultaStatusNFe3("41", new URL("https://nfe.fazenda.pr.gov.br/nfe/NFeStatusServico3?wsdl"), "PR");
                    consultaStatusNFe3("42", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "SC");
                    consultaStatusNFe3("43", new URL("https://nfe.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "RS");
                    consultaStatusNFe3("50", new URL("https://nfe.fazenda.ms.gov.br/producao/services2/NfeStatusServico2"), "MS");
                    consultaStatusNFe3("51", new URL("https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeStatusServico2?wsdl"), "MT");
                    consultaStatusNFe3("52", new URL("https://nfe.sefaz.go.gov.br/nfe/services/v2/NfeStatusServico2?wsdl"), "GO");
                    consultaStatusNFe3("53", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "DF");
                    // Closes the wrapper only after the last state has appended its entry.
                    xmlReturn.append("</retConsSit>");
                }
                else{
                    ///////////////////// versão 4.0
                    consultaStatusNFe4("11", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"), "RO");
                    consultaStatusNFe4("12", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"), "AC");
                    consultaStatusNFe4("13", new URL("https://nfe.sefaz.am.gov.br/services2/services/NfeStatusServico4"), "AM");
                    consultaStatusNFe4("14", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"), "RR");
                    consultaStatusNFe4("15", new URL("https://www.sefazvirtual.fazenda.gov.br/NFeStatusServico4/NFeStatusServico4.asmx"), "PA");
                    consultaStatusNFe4("16", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"), "AP");
                    consultaStatusNFe4("17", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"), "TO");
                    consultaStatusNFe4("21", new URL("https://www.sefazvirtual.fazenda.gov.br/NFeStatusServico4/NFeStatusServico4.asmx"), "MA");
                    consultaStatusNFe4("22", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"), "PI");
                    consultaStatusNFe4("23", new URL("https://nfe.sefaz.ce.gov.br/nfe4/services/NFeStatusServico4?wsdl"), "CE");
                    consultaStatusNFe4("24", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"), "RN");
                    consultaStatusNFe4("25", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"), "PB");
                    consultaStatusNFe4("26", new URL("https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeStatusServico4"), "PE");
                    consultaStatusNFe4("27", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"), "AL");
                    consultaStatusNFe4("28", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"), "SE");
                    consultaStatusNFe4("29", new URL("https://nfe.sefaz.ba.gov.br/webservices/NFeStatusServico4/NFeStatusServico4.asmx"), "BA");
                    consultaStatusNFe4("31", new URL("https://nfe.fazenda.mg.gov.br/nfe2/services/NFeStatusServico4"), "MG");
                    consultaStatusNFe4("32", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"), "ES");
                    consultaStatusNFe4("33", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"), "RJ");
                    consultaStatusNFe4("35", new URL("https://nfe.fazenda.sp.gov.br/ws/nfestatusservico4.asmx"), "SP");
                    consultaStatusNFe4("41", new URL("https://nfe.sefa.pr.gov.br/nfe/NFeStatusServico4?wsdl"), "PR");
                    consultaStatusNFe4("42", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"), "SC");
                    consultaStatusNFe4("43", new URL("https://nfe.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"), "RS");
                    consultaStatusNFe4("50", new URL("https://nfe.fazenda.ms.gov.br/ws/NFeStatusServico4"), "MS");
                    consultaStatusNFe4("51", new URL("https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeStatusServico4?wsdl"), "MT");
                    consultaStatusNFe4("52", new URL("https://nfe.sefaz.go.gov.br/nfe/services/NFeStatusServico4?wsdl"), "GO");
                    consultaStatusNFe4("53", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"), "DF");
                    xmlReturn.append("</retConsSit>");
                }
                //Grava o arquivo de RETORNO
                File returnConsulta = new File(CaminhoSalvaResult+"/"+pNomeArqSalva+".xml");
                if(returnConsulta.exists() && returnConsulta.isFile()){
                    returnConsulta.delete();
                }
                FileWriter writer = new FileWriter(returnConsulta);
                PrintWriter saida = new PrintWriter(writer);
                saida.print(xmlReturn);
                saida.close();
                writer.close();
                return;
            }
            else {
                // Prints the requested state before the lookup, whatever the query type.
                System.out.println("Consultando CT-e: "+ UFConsult);
                ///////////////////// RO
                if (UFConsult.equals("RO")) {
                    pCodUF = "11";
                    // Inside each state block the same order holds: CTe takes the CT-e endpoint,
                    // then exactly 310 takes the 3.10 NF-e endpoint and any other version the 4.00
                    // one.
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// AC
                if (UFConsult.equals("AC")) {
                    pCodUF = "12";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// AM
                if (UFConsult.equals("AM")) {
                    pCodUF = "13";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        // AM has its own NF-e endpoints for both versions while its CT-e query
                        // goes to the shared endpoint used by most states.
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.sefaz.am.gov.br/services2/services/NfeStatusServico2";
                        } else {
                            urlAdress = "https://nfe.sefaz.am.gov.br/services2/services/NfeStatusServico4";
                        }
                    }
                }
                ///////////////////// RR
                if (UFConsult.equals("RR")) {
                    pCodUF = "14";
                    if (pTipoConsulta.equals("CTe")){
                        // RR, like AP, PE and SP, sends CT-e queries to a different shared
                        // endpoint than most other states.
                        urlAdress = "https://nfe.fazenda.sp.gov.br/cteWEB/services/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// PA
                if (UFConsult.equals("PA")) {
                    pCodUF = "15";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://www.sefazvirtual.fazenda.gov.br/NfeStatusServico2/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://www.sefazvirtual.fazenda.gov.br/NFeStatusServico4/NFeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// AP
                if (UFConsult.equals("AP")) {
                    pCodUF = "16";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://nfe.fazenda.sp.gov.br/cteWEB/services/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// TO
                if (UFConsult.equals("TO")) {
                    pCodUF = "17";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// MA
                if (UFConsult.equals("MA")) {
                    pCodUF = "21";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://www.sefazvirtual.fazenda.gov.br/NfeStatusServico2/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://www.sefazvirtual.fazenda.gov.br/NFeStatusServico4/NFeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// PI
                if (UFConsult.equals("PI")) {
                    pCodUF = "22";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// CE
                if (UFConsult.equals("CE")) {
                    pCodUF = "23";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.sefaz.ce.gov.br/nfe2/services/NfeStatusServico2?wsdl";
                        } else {
                            urlAdress = "https://nfe.sefaz.ce.gov.br/nfe4/services/NFeStatusServico4?wsdl";
                        }
                    }
                }
                ///////////////////// RN
                if (UFConsult.equals("RN")) {
                    pCodUF = "24";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// PB
                if (UFConsult.equals("PB")) {
                    pCodUF = "25";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// PE
                if (UFConsult.equals("PE")) {
                    pCodUF = "26";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://nfe.fazenda.sp.gov.br/cteWEB/services/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.sefaz.pe.gov.br/nfe-service/services/NfeStatusServico2";
                        } else {
                            urlAdress = "https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeStatusServico4";
                        }
                    }
                }
                ///////////////////// AL
                if (UFConsult.equals("AL")) {
                    pCodUF = "27";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// SE
                if (UFConsult.equals("SE")) {
                    pCodUF = "28";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// BA
                if (UFConsult.equals("BA")) {
                    pCodUF = "29";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.sefaz.ba.gov.br/webservices/NfeStatusServico/NfeStatusServico.asmx";
                        } else {
                            urlAdress = "https://nfe.sefaz.ba.gov.br/webservices/NFeStatusServico4/NFeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// MG
                if (UFConsult.equals("MG")) {
                    pCodUF = "31";
                    if (pTipoConsulta.equals("CTe")){
                        // MG, PR, MS and MT each have their own CT-e endpoint instead of a shared
                        // one.
                        urlAdress = "https://cte.fazenda.mg.gov.br/cte/services/CteStatusServico";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.fazenda.mg.gov.br/nfe2/services/NfeStatus2";
                        } else {
                            urlAdress = "https://nfe.fazenda.mg.gov.br/nfe2/services/NFeStatusServico4";
                        }
                    }
                }
                ///////////////////// ES
                if (UFConsult.equals("ES")) {
                    pCodUF = "32";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// RJ
                if (UFConsult.equals("RJ")) {
                    pCodUF = "33";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// SP
                if (UFConsult.equals("SP")) {
                    pCodUF = "35";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://nfe.fazenda.sp.gov.br/cteWEB/services/cteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.fazenda.sp.gov.br/ws/nfestatusservico2.asmx";
                        } else {
                            urlAdress = "https://nfe.fazenda.sp.gov.br/ws/nfestatusservico4.asmx";
                        }
                    }
                }
                ///////////////////// PR
                if (UFConsult.equals("PR")) {
                    pCodUF = "41";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.fazenda.pr.gov.br/cte/CteStatusServico?wsdl";
                    }
                    else{
                        if (versionService.equals("310")) {
                            // For PR the 3.10 and 4.00 NF-e endpoints sit on different hosts,
                            // while for most states only the path changes between versions.
                            urlAdress = "https://nfe.fazenda.pr.gov.br/nfe/NFeStatusServico3?wsdl";
                        } else {
                            urlAdress = "https://nfe.sefa.pr.gov.br/nfe/NFeStatusServico4?wsdl";
                        }
                    }
                }
                ///////////////////// SC
                if (UFConsult.equals("SC")) {
                    pCodUF = "42";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// RS
                if (UFConsult.equals("RS")) {
                    pCodUF = "43";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://nfe.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        }
                    }
                }
                ///////////////////// MS
                if (UFConsult.equals("MS")) {
                    pCodUF = "50";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://producao.cte.ms.gov.br/ws/CteStatusServico";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.fazenda.ms.gov.br/producao/services2/NfeStatusServico2";
                        } else {
                            urlAdress = "https://nfe.fazenda.ms.gov.br/ws/NFeStatusServico4";
                        }
                    }
                }
                ///////////////////// MT
                if (UFConsult.equals("MT")) {
                    pCodUF = "51";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.sefaz.mt.gov.br/ctews/services/CteStatusServico";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeStatusServico2?wsdl";
                        } else {
                            urlAdress = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeStatusServico4?wsdl";
                        }
                    }
                }
                ///////////////////// GO
                if (UFConsult.equals("GO")) {
                    pCodUF = "52";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.sefaz.go.gov.br/nfe/services/v2/NfeStatusServico2?wsdl";
                        } else {
                            urlAdress = "https://nfe.sefaz.go.gov.br/nfe/services/NFeStatusServico4?wsdl";
                        }
                    }
                }
                ///////////////////// DF
                if (UFConsult.equals("DF")) {
                    pCodUF = "53";
                    if (pTipoConsulta.equals("CTe")){
                        urlAdress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
                    }
                    else{
                        if (versionService.equals("310")) {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
                        } else {
                            urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        }
                    }
                }

                // If UFConsult matched none of the abbreviations above, urlAdress is still null,
                // the URL constructor throws and the outer handler writes the parameter error
                // report.
                URL urlPesq = new URL(urlAdress);

                // The wrapper's namespace follows the query type: the CT-e namespace for CTe, the
                // NF-e one otherwise.
                if (pTipoConsulta.equals("CTe")) {
                    xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">");
                }
                else{
                    xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
                }

                // Dispatch repeats the conditions used for the endpoint choice, so the stub always
                // matches the address: CT-e stub for CTe, 3.10 stub for version 310, 4.00 stub
                // otherwise.
                if (pTipoConsulta.equals("CTe")){
                    consultaStatusCTe(pCodUF, urlPesq, UFConsult);
                }
                else{
                    if (versionService.equals("310")) {
                        consultaStatusNFe3(pCodUF, urlPesq, UFConsult);
                    } else{
                        consultaStatusNFe4(pCodUF, urlPesq, UFConsult);
                    }
                }
                // Closes the wrapper opened above; this path has no explicit return, main simply
                // ends after the write below.
                xmlReturn.append("</retConsSit>");
                //Grava o arquivo de RETORNO
                File returnConsulta = new File(CaminhoSalvaResult+"/"+pNomeArqSalva+".xml");
                if(returnConsulta.exists() && returnConsulta.isFile()){
                    returnConsulta.delete();
                }
                FileWriter writer = new FileWriter(returnConsulta);
                PrintWriter saida = new PrintWriter(writer);
                saida.print(xmlReturn);
                saida.close();
                writer.close();
            }//Fim do ELSE
        }
        catch(Exception e){
            // Catches anything not handled above, such as missing arguments, a parameter file that
            // yields null settings, an unreadable certificate file or an unknown state, and
            // appends an error entry with the exception text. Whatever the buffer already held
            // stays in front of it.
            xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
            xmlReturn.append("<RetConsSituacao>");
            xmlReturn.append("<VersionWS>").append(versionService).append("</VersionWS>");
            // UFConsult, not cCodUF, goes into the UF tag here, so an all run reports all.
            xmlReturn.append("<UF>").append(UFConsult).append("</UF>");
            xmlReturn.append("<NomeUF>").append("TODOS").append("</NomeUF>");
            xmlReturn.append("<cStat>").append("999").append("</cStat>");
            // The exception text is appended right after the fixed message with no separator.
            xmlReturn.append("<xRetorno>").append("ERRO - Parâmetros para Consulta Incorretos").append(e.toString()).append("</xRetorno>");
            xmlReturn.append("</RetConsSituacao>");
            xmlReturn.append("</retConsSit>");
            //Grava o arquivo de RETORNO
            File returnConsulta = new File(CaminhoSalvaResult+"/"+pNomeArqSalva+".xml");
            if(returnConsulta.exists() && returnConsulta.isFile()){
                returnConsulta.delete();
            }
            FileWriter writer = new FileWriter(returnConsulta);
            PrintWriter saida = new PrintWriter(writer);
            saida.print(xmlReturn);
            saida.close();
            writer.close();
        }
    }//////////////////////////// FIM MAIN ////////////////////////////////////////////////////////////////////////////////

    /**
     * Queries one state's 3.10 status service and appends its RetConsSituacao entry to xmlReturn.
     * Any exception, from building the request to reading the reply, is turned into an entry with
     * cStat 999 and the exception text, so no Exception leaves the method and the all-states loop
     * in main keeps going.
     */
    private static void consultaStatusNFe3(String codigoDoEstado, URL url, String NomeEstado) {

        String ReturnString;
        Integer iReturnCode;

        try {
            // Request body: version 3.10, the fixed tpAmb value 1, the numeric state code passed
            // in and the STATUS service keyword.
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            xml.append("<consStatServ versao=\"3.10\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
            xml.append("<tpAmb>1</tpAmb>");
            xml.append("<cUF>").append(codigoDoEstado).append("</cUF>");
            xml.append("<xServ>STATUS</xServ>");
            xml.append("</consStatServ>");

            // The request text becomes an Axiom element because the generated message type takes
            // its payload through setExtraElement.
            OMElement ome = AXIOMUtil.stringToOM(xml.toString());

            NfeStatusServico2Stub.NfeDadosMsg dadosMsg = new NfeStatusServico2Stub.NfeDadosMsg();
            dadosMsg.setExtraElement(ome);

            // The 3.10 stub method takes a second message object carrying the state code and data
            // version 3.10, wrapped in NfeCabecMsgE.
            NfeStatusServico2Stub.NfeCabecMsg nfeCabecMsg = new NfeStatusServico2Stub.NfeCabecMsg();
            nfeCabecMsg.setCUF(codigoDoEstado);
            nfeCabecMsg.setVersaoDados("3.10");

            NfeStatusServico2Stub.NfeCabecMsgE nfeCabecMsgE = new NfeStatusServico2Stub.NfeCabecMsgE();
            nfeCabecMsgE.setNfeCabecMsg(nfeCabecMsg);

            // A new stub is created per call, pointed at the endpoint chosen by main.
            NfeStatusServico2Stub stub = new NfeStatusServico2Stub(url.toString());

            // Blocking call; network or SOAP faults throw and land in the catch below.
            NfeStatusServico2Stub.NfeStatusServicoNF2Result result = stub.nfeStatusServicoNF2(dadosMsg, nfeCabecMsgE);

            // The reply is serialized back to text and parsed twice: once for the combined status
            // text kept in StatusServico and once for the separate code and reason written into
            // the entry.
            StatusServico = readXmlFromStringStatus(result.getExtraElement().toString());

            Pair<String, Integer> resultado = readXmlFromStringStatusPair(result.getExtraElement().toString());

            // The Pair holds the reason first and the numeric code second, matching the order in
            // readXmlFromStringStatusPair.
            ReturnString = resultado.first;
            iReturnCode = resultado.second;

            //Aqui a gente monta o retorno na StringBuilder
            xmlReturn.append("<RetConsSituacao>");
            xmlReturn.append("<VersionWS>").append(versionService).append("</VersionWS>");
            xmlReturn.append("<UF>").append(codigoDoEstado).append("</UF>");
            xmlReturn.append("<NomeUF>").append(NomeEstado).append("</NomeUF>");
            // iReturnCode prints as its decimal value; a reply whose cStat is 0107 would appear
            // here as 107 after Long.parseLong.
            xmlReturn.append("<cStat>").append(iReturnCode).append("</cStat>");
            xmlReturn.append("<xRetorno>").append(ReturnString).append("</xRetorno>");
            xmlReturn.append("</RetConsSituacao>");

        } catch (Exception e) {
            // The failure entry keeps the same state code and name as a success entry, with cStat
            // 999 and the exception text after a fixed message.
            xmlReturn.append("<RetConsSituacao>");
            xmlReturn.append("<VersionWS>").append(versionService).append("</VersionWS>");
            xmlReturn.append("<UF>").append(codigoDoEstado).append("</UF>");
            xmlReturn.append("<NomeUF>").append(NomeEstado).append("</NomeUF>");
            xmlReturn.append("<cStat>").append(999).append("</cStat>");
            xmlReturn.append("<xRetorno>").append("Não foi possivel conectar ao WEBSERVICE - ").append(e.toString()).append("</xRetorno>");
            xmlReturn.append("</RetConsSituacao>");
        }
    }

    /**
     * Same flow as consultaStatusNFe3 for the 4.00 service, with two differences: the request is
     * first saved to a file in the output folder, and the stub call takes only the body message.
     */
    private static void consultaStatusNFe4(String codigoDoEstado, URL url, String NomeEstado) {

        String ReturnString;
        Integer iReturnCode;

        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // Body differs from the 3.10 request only in versao 4.00.
            xml.append("<consStatServ versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
            xml.append("<tpAmb>1</tpAmb>");
            xml.append("<cUF>").append(codigoDoEstado).append("</cUF>");
            xml.append("<xServ>STATUS</xServ>");
            xml.append("</consStatServ>");

            // A copy of the outgoing request goes to the output folder under the base name plus
            // FULANO.xml, replacing any earlier copy; in the all-states run each state overwrites
            // it, so only the last request remains. A failure writing it ends this state's query
            // through the catch below.
            File XMLCONSULTA = new File(CaminhoSalvaResult+"/"+pNomeArqSalva+"FULANO.xml");
            if(XMLCONSULTA.exists() && XMLCONSULTA.isFile()){
                XMLCONSULTA.delete();
            }
            FileWriter fwxml = new FileWriter(XMLCONSULTA);
            PrintWriter paxml = new PrintWriter(fwxml);
            paxml.print(xml);                                 // Grava o XML
            paxml.close();
            fwxml.close();

            OMElement ome = AXIOMUtil.stringToOM(xml.toString());

            // No second message object here: the 4.00 stub method takes the body message alone.
            NFeStatusServico4Stub.NfeDadosMsg dadosMsg = new NFeStatusServico4Stub.NfeDadosMsg();
            dadosMsg.setExtraElement(ome);

            NFeStatusServico4Stub stub = new NFeStatusServico4Stub(url.toString());

            // Blocking call; exceptions reach the catch below and become a 999 entry for this
            // state.
            NFeStatusServico4Stub.NfeResultMsg result = stub.nfeStatusServicoNF(dadosMsg);

            // Parsed twice as in the 3.10 method; StatusServico ends up holding the most recent
            // state's text.
            StatusServico = readXmlFromStringStatus(result.getExtraElement().toString());

            Pair<String, Integer> resultado = readXmlFromStringStatusPair(result.getExtraElement().toString());

            ReturnString = resultado.first;
            iReturnCode = resultado.second;

            //Aqui a gente monta o retorno na StringBuilder
            xmlReturn.append("<RetConsSituacao>");
            xmlReturn.append("<VersionWS>").append(versionService).append("</VersionWS>");
            xmlReturn.append("<UF>").append(codigoDoEstado).append("</UF>");
            xmlReturn.append("<NomeUF>").append(NomeEstado).append("</NomeUF>");
            xmlReturn.append("<cStat>").append(iReturnCode).append("</cStat>");
            xmlReturn.append("<xRetorno>").append(ReturnString).append("</xRetorno>");
            xmlReturn.append("</RetConsSituacao>");

        } catch (Exception e) {
            // Same failure entry shape as in consultaStatusNFe3, so success and failure entries
            // can be read alike.
            xmlReturn.append("<RetConsSituacao>");
            xmlReturn.append("<VersionWS>").append(versionService).append("</VersionWS>");
            xmlReturn.append("<UF>").append(codigoDoEstado).append("</UF>");
            xmlReturn.append("<NomeUF>").append(NomeEstado).append("</NomeUF>");
            xmlReturn.append("<cStat>").append(999).append("</cStat>");
            xmlReturn.append("<xRetorno>").append("Não foi possivel conectar ao WEBSERVICE - ").append(e.toString()).append("</xRetorno>");
            xmlReturn.append("</RetConsSituacao>");
        }
    }

    /**
     * Queries one state's CT-e status service. The request body has no state code, so the state
     * travels only in the second message object, and the reply is read with the CT-e parser. Two
     * nested catches build the same 999 entry with the endpoint address in the text: the inner one
     * covers the stub call and reply handling, the outer one the request building before it.
     */
    private static void consultaStatusCTe(String codigoDoEstado, URL url, String NomeEstado) {

        String ReturnString;
        Integer iReturnCode;

        try {


            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // CT-e request: consStatServCte version 3.00 in the CT-e namespace, fixed tpAmb 1 and
            // STATUS, with no cUF element.
            xml.append("<consStatServCte versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">");
            xml.append("<tpAmb>1</tpAmb>");
            xml.append("<xServ>STATUS</xServ>");
            xml.append("</consStatServCte>");

            // Parsing the request here sits outside the inner try, so an error in it reaches the
            // outer catch.
            OMElement ome = AXIOMUtil.stringToOM(xml.toString());

            try{
                //AXIS2
                CteStatusServicoStub.CteDadosMsg dadosCte = new CteStatusServicoStub.CteDadosMsg();
                // The request element is attached as the body payload of the CT-e message.
                dadosCte.setExtraElement(ome);

                CteStatusServicoStub.CteCabecMsg cteCabecMsg = new CteStatusServicoStub.CteCabecMsg();
                // The state code is set only here, together with data version 3.00.
                cteCabecMsg.setCUF(codigoDoEstado);
                cteCabecMsg.setVersaoDados("3.00");

                CteStatusServicoStub.CteCabecMsgE cteCabecMsgE = new CteStatusServicoStub.CteCabecMsgE();
                cteCabecMsgE.setCteCabecMsg(cteCabecMsg);

                // New stub per call for the endpoint chosen by main.
                CteStatusServicoStub stub = new CteStatusServicoStub(url.toString());

                CteStatusServicoStub.CteStatusServicoCTResult result = stub.cteStatusServicoCT(dadosCte, cteCabecMsgE);

                // The CT-e reply is read by its own parser, which looks for retConsStatServCte
                // instead of retConsStatServ.
                Pair<String, Integer> resultado = readXmlFromStringStatusPairCte(result.getExtraElement().toString());

                ReturnString = resultado.first;
                iReturnCode = resultado.second;

                //Aqui a gente monta o retorno na StringBuilder
                xmlReturn.append("<RetConsSituacao>");
                xmlReturn.append("<VersionWS>").append(versionService).append("</VersionWS>");
                xmlReturn.append("<UF>").append(codigoDoEstado).append("</UF>");
                xmlReturn.append("<NomeUF>").append(NomeEstado).append("</NomeUF>");
                xmlReturn.append("<cStat>").append(iReturnCode).append("</cStat>");
                xmlReturn.append("<xRetorno>").append(ReturnString).append("</xRetorno>");
                xmlReturn.append("</RetConsSituacao>");

            } catch (Exception e) {
                xmlReturn.append("<RetConsSituacao>");
                xmlReturn.append("<VersionWS>").append(versionService).append("</VersionWS>");
                xmlReturn.append("<UF>").append(codigoDoEstado).append("</UF>");
                xmlReturn.append("<NomeUF>").append(NomeEstado).append("</NomeUF>");
                xmlReturn.append("<cStat>").append(999).append("</cStat>");
                // This message names the method and the endpoint address, which the NF-e methods
                // leave out.
                xmlReturn.append("<xRetorno>").append("consultaStatusCTe - Não foi possivel conectar ao WEBSERVICE - "+url.toString()+" - ").append(e.toString()).append("</xRetorno>");
                xmlReturn.append("</RetConsSituacao>");
            }
        }
        catch (Exception e) {
            // Reached when building or parsing the request fails, before any stub exists.
            xmlReturn.append("<RetConsSituacao>");
            xmlReturn.append("<VersionWS>").append(versionService).append("</VersionWS>");
            xmlReturn.append("<UF>").append(codigoDoEstado).append("</UF>");
            xmlReturn.append("<NomeUF>").append(NomeEstado).append("</NomeUF>");
            xmlReturn.append("<cStat>").append(999).append("</cStat>");
            xmlReturn.append("<xRetorno>").append("consultaStatusCTe  - Não foi possivel conectar ao WEBSERVICE - "+url.toString()+" - ").append(e.toString()).append("</xRetorno>");
            xmlReturn.append("</RetConsSituacao>");
        }

    }//Fecha consultaStatusCTe

    /**
     * Returns one setting from the parameter file, picked by iTipo. The file is parsed on each
     * call, the first ttDadosXMLLoader element decides the answer, and the selector maps to a
     * param tag whose number differs from its own (1 gives param_6, 4 gives param_3, 10 gives
     * param_1). It returns null when the file is named null, the selector is unknown, no such
     * element exists, the tag is missing, or after a read error.
     */
    public static String readXmlParam(File cArquivo, int iTipo) throws IOException {
        try{
            // A file whose name is the literal text null is treated as no parameter file and
            // skipped, so the method returns null without writing anything.
            if(! cArquivo.getName().equals("null")){
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Doctype declarations are refused by the parser, so a parameter file carrying one
                // fails and goes to the catch below.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(cArquivo);

                // normalize merges adjacent text nodes, so getTagValue's first-child read sees a
                // value as one text node.
                doc.getDocumentElement().normalize();

                NodeList nList = doc.getElementsByTagName("ttDadosXMLLoader");

                // The loop returns on the first element node for any known selector, so later
                // ttDadosXMLLoader elements are never read; an unknown selector hits default, the
                // loop moves on to the next element and the method ends with null.
                for (int temp = 0; temp < nList.getLength(); temp++) {
                    Node nNode = nList.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;
                        // Selector to tag: 1 to param_6, 2 to param_7, 3 to param_8, 4 to param_3,
                        // 5 to param_12, 6 to param_11, 7 to param_9, 8 to param_4, 9 to param_5,
                        // 10 to param_1, 11 to param_2, 12 to param_10, and 13 to 19 to the tag
                        // with the same number.
                        switch (iTipo) {
                            case 1:
                                return getTagValue("param_6", eElement);
                            case 2:
                                return getTagValue("param_7", eElement);
                            case 3:
                                return getTagValue("param_8", eElement);
                            case 4:
                                return getTagValue("param_3", eElement);
                            case 5:
                                return getTagValue("param_12", eElement);
                            case 6:
                                return getTagValue("param_11", eElement);
                            case 7:
                                return getTagValue("param_9", eElement);
                            case 8:
                                return getTagValue("param_4", eElement);
                            case 9:
                                return getTagValue("param_5", eElement);
                            case 10:
                                return getTagValue("param_1", eElement);
                            case 11:
                                return getTagValue("param_2", eElement);
                            case 12:
                                return getTagValue("param_10", eElement);

                            case 13:
                                return getTagValue("param_13", eElement);
                            case 14:
                                return getTagValue("param_14", eElement);
                            case 15:
                                return getTagValue("param_15", eElement);
                            case 16:
                                return getTagValue("param_16", eElement);
                            case 17:
                                return getTagValue("param_17", eElement);
                            case 18:
                                return getTagValue("param_18", eElement);
                            case 19:
                                return getTagValue("param_19", eElement);
                            default:
                                break;
                        }
                    }
                }
            }
        }
        catch(Exception e){
            // On any parse or read error a complete error document is appended, the result file is
            // written at once, and the method falls through to return null.
            xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
            xmlReturn.append("<RetConsSituacao>");
            xmlReturn.append("<VersionWS>").append(versionService).append("</VersionWS>");
            // UF is left empty in this report.
            xmlReturn.append("<UF>").append("").append("</UF>");
            xmlReturn.append("<NomeUF>").append("TODOS").append("</NomeUF>");
            xmlReturn.append("<cStat>").append("999").append("</cStat>");
            xmlReturn.append("<xRetorno>").append("ERRO - Erro na leitura do arquivo de Configuração do XML Loader - readXmlParam.").append("</xRetorno>");
            xmlReturn.append("</RetConsSituacao>");
            xmlReturn.append("</retConsSit>");
            //Grava o arquivo de RETORNO
            File returnConsulta = new File(CaminhoSalvaResult+"/"+pNomeArqSalva+".xml");
            if(returnConsulta.exists() && returnConsulta.isFile()){
                returnConsulta.delete();
            }
            FileWriter writer = new FileWriter(returnConsulta);
            PrintWriter saida = new PrintWriter(writer);
            saida.print(xmlReturn);
            saida.close();
            writer.close();
        }

        // Reached when the file is named null, no element matched a known selector, or after the
        // error report above.
        return null;
    }

    /**
     * Returns the value of the first child node of the first element named sTag found at any depth
     * under eElement. A missing tag or an empty element makes the chain throw, which is swallowed,
     * so callers get null. For cStat written as 107 between its tags the result is the text 107.
     */
    private static String getTagValue(String sTag, Element eElement) throws IOException {
        NodeList nlList;
        String cRetorno = null;
        try{
            // getElementsByTagName searches all descendants in document order, not only direct
            // children, so a same-named tag nested deeper in an earlier child would be found
            // first.
            nlList= eElement.getElementsByTagName(sTag).item(0).getChildNodes();
            Node nValue = nlList.item(0);
            cRetorno = nValue.getNodeValue();
        }
        catch(Exception e){}
        return cRetorno;
    }

    /**
     * Turns each raw Cripto value into its DeCripto field in three passes: Base64 decoding through
     * Base64Coder, removal of every control character, then removal of the literal text &#0;. It
     * must run after the readXmlParam calls in main; a null raw value makes toString throw, and
     * that exception propagates to main's outer handler.
     */
    public static void descriptoGrafaArquivo(String[] args) throws IOException {

        //Descripto o XML
        DeCriptohost = Base64Coder.decodeString(Criptohost.toString());
        DeCriptouser = Base64Coder.decodeString(Criptouser.toString());
        DeCriptopassword = Base64Coder.decodeString(Criptopassword.toString());
        DeCriptocPastaSalvaXml = Base64Coder.decodeString(CriptocPastaSalvaXml.toString());
        DeCriptoTipoCertif = Base64Coder.decodeString(CriptoTipoCertif.toString());
        DeCriptoSenhaCertif = Base64Coder.decodeString(CriptoSenhaCertif.toString());
        DeCriptoCaminhoCert = Base64Coder.decodeString(CriptoCaminhoCert.toString());
        DeCriptocPastaErro = Base64Coder.decodeString(CriptocPastaErro.toString());
        DeCriptocPastaConf = Base64Coder.decodeString(CriptocPastaConf.toString());
        DeCriptocEpCodigo = Base64Coder.decodeString(CriptocEpCodigo.toString());
        DeCriptocEstabCodigo = Base64Coder.decodeString(CriptocEstabCodigo.toString());
        DeCriptoTipoMail = Base64Coder.decodeString(CriptoTipoMail.toString());
        DeCriptoUsaProxy = Base64Coder.decodeString(CriptoUsaProxy.toString());
        DeCriptoServerProxy = Base64Coder.decodeString(CriptoServerProxy.toString());
        DeCriptoPortaProxy = Base64Coder.decodeString(CriptoPortaProxy.toString());
        DeCriptoUserProxy = Base64Coder.decodeString(CriptoUserProxy.toString());
        DeCriptoSenhaProxy = Base64Coder.decodeString(CriptoSenhaProxy.toString());

        //Altera os caracteres para não dar erro
        DeCriptohost = DeCriptohost.replaceAll("\\p{Cc}", "");
        DeCriptouser = DeCriptouser.replaceAll("\\p{Cc}", "");
        DeCriptopassword = DeCriptopassword.replaceAll("\\p{Cc}", "");
        DeCriptocPastaSalvaXml = DeCriptocPastaSalvaXml.replaceAll("\\p{Cc}", "");
        DeCriptoTipoCertif = DeCriptoTipoCertif.replaceAll("\\p{Cc}", "");
        DeCriptoSenhaCertif = DeCriptoSenhaCertif.replaceAll("\\p{Cc}", "");
        DeCriptoCaminhoCert = DeCriptoCaminhoCert.replaceAll("\\p{Cc}", "");
        DeCriptocPastaErro = DeCriptocPastaErro.replaceAll("\\p{Cc}", "");
        DeCriptocPastaConf = DeCriptocPastaConf.replaceAll("\\p{Cc}", "");
        DeCriptocEpCodigo = DeCriptocEpCodigo.replaceAll("\\p{Cc}", "");
        DeCriptocEstabCodigo = DeCriptocEstabCodigo.replaceAll("\\p{Cc}", "");
        DeCriptoTipoMail = DeCriptoTipoMail.replaceAll("\\p{Cc}", "");
        DeCriptoUsaProxy = DeCriptoUsaProxy.replaceAll("\\p{Cc}", "");
        DeCriptoServerProxy = DeCriptoServerProxy.replaceAll("\\p{Cc}", "");
        DeCriptoPortaProxy = DeCriptoPortaProxy.replaceAll("\\p{Cc}", "");
        DeCriptoUserProxy = DeCriptoUserProxy.replaceAll("\\p{Cc}", "");
        DeCriptoSenhaProxy = DeCriptoSenhaProxy.replaceAll("\\p{Cc}", "");

        // A second pass removes the five-character sequence &#0; wherever it appears as text,
        // since it is made of printable characters and the first pass leaves it.
        DeCriptohost = DeCriptohost.replaceAll("&#0;", "");
        DeCriptouser = DeCriptouser.replaceAll("&#0;", "");
        DeCriptopassword = DeCriptopassword.replaceAll("&#0;", "");
        DeCriptocPastaSalvaXml = DeCriptocPastaSalvaXml.replaceAll("&#0;", "");
        DeCriptoTipoCertif = DeCriptoTipoCertif.replaceAll("&#0;", "");
        DeCriptoSenhaCertif = DeCriptoSenhaCertif.replaceAll("&#0;", "");
        DeCriptoCaminhoCert = DeCriptoCaminhoCert.replaceAll("&#0;", "");
        DeCriptocPastaErro = DeCriptocPastaErro.replaceAll("&#0;", "");
        DeCriptocPastaConf = DeCriptocPastaConf.replaceAll("&#0;", "");
        DeCriptocEpCodigo = DeCriptocEpCodigo.replaceAll("&#0;", "");
        DeCriptocEstabCodigo = DeCriptocEstabCodigo.replaceAll("&#0;", "");
        DeCriptoTipoMail = DeCriptoTipoMail.replaceAll("&#0;", "");
        DeCriptoUsaProxy = DeCriptoUsaProxy.replaceAll("&#0;", "");
        DeCriptoServerProxy = DeCriptoServerProxy.replaceAll("&#0;", "");
        DeCriptoPortaProxy = DeCriptoPortaProxy.replaceAll("&#0;", "");
        DeCriptoUserProxy = DeCriptoUserProxy.replaceAll("&#0;", "");
        DeCriptoSenhaProxy = DeCriptoSenhaProxy.replaceAll("&#0;", "");

    }

    /**
     * Parses a status reply and returns cStat and xMotivo joined by a spaced dash, for example 107
     * and a reason text give 107 - reason. If no retConsStatServ element is found both parts stay
     * null and the result is the text null - null. On a parse error it appends an error document,
     * writes the result file and returns an empty string.
     */
    private static String readXmlFromStringStatus(String contRetorno) throws ParserConfigurationException, SAXException, IOException {
        String cStatus = null;
        String cMotivo = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is on, but getElementsByTagName with a plain name matches the
        // qualified tag name, so the element is found only when written without a prefix.
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try {
            // The reply text is trimmed and encoded as UTF-8 bytes before parsing, so whitespace
            // in front of an XML declaration does not break the parse.
            Document strXML = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8")));

            NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServ");
            // With several matching elements each pass overwrites the values, so the last one
            // wins.
            for (int temp = 0; temp < nlConsulta.getLength(); temp++) {
                Node nNode = nlConsulta.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;

                    cStatus = getTagValue("cStat", eElement);
                    cMotivo = getTagValue("xMotivo", eElement);

                }
            }
            // The join happens even if one part is null, giving text such as 107 - null.
            cStatus = cStatus+" - "+cMotivo;

        } catch (Exception e) {
            // The error document is a whole retConsSit appended after whatever the buffer already
            // holds, and the result file is rewritten with the entire buffer.
            xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
            xmlReturn.append("<RetConsSituacao>");
            xmlReturn.append("<VersionWS>").append(versionService).append("</VersionWS>");
            xmlReturn.append("<UF>").append("").append("</UF>");
            xmlReturn.append("<NomeUF>").append("TODOS").append("</NomeUF>");
            xmlReturn.append("<cStat>").append("999").append("</cStat>");
            xmlReturn.append("<xRetorno>").append("ERRO - Erro na leitura do arquivo de Retorno da Receita.").append("</xRetorno>");
            xmlReturn.append("</RetConsSituacao>");
            xmlReturn.append("</retConsSit>");
            //Grava o arquivo de RETORNO
            File returnConsulta = new File(CaminhoSalvaResult+"/"+pNomeArqSalva+".xml");
            if(returnConsulta.exists() && returnConsulta.isFile()){
                returnConsulta.delete();
            }
            FileWriter writer = new FileWriter(returnConsulta);
            PrintWriter saida = new PrintWriter(writer);
            saida.print(xmlReturn);
            saida.close();
            writer.close();
            // An empty string, not null, is returned on failure.
            return "";
        }
        return cStatus;
    }

    /**
     * Like readXmlFromStringStatus but returns the reason and the numeric code separately as a
     * Pair, reason first. cStat is parsed as a long and narrowed to int, so 0107 becomes 107; a
     * missing or non-numeric cStat throws inside the try and takes the error path, which writes
     * the result file and returns null. If no retConsStatServ element exists the Pair holds two
     * nulls.
     */
    static public Pair<String, Integer> readXmlFromStringStatusPair(String contRetorno) throws ParserConfigurationException, SAXException, IOException {
        Integer pStatus = null;
        String cMotivo = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try {
            Document strXML = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8")));

            NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServ");
            for (int temp = 0; temp < nlConsulta.getLength(); temp++) {
                Node nNode = nlConsulta.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    // getTagValue returns null for a missing cStat and Long.parseLong rejects null
                    // with NumberFormatException, so that case also ends in the catch.
                    pStatus = (int) Long.parseLong(getTagValue("cStat", eElement));
                    cMotivo = getTagValue("xMotivo", eElement);
                }
            }
        } catch (Exception e) {
            // Same error document and file write as in readXmlFromStringStatus, appended after the
            // current buffer contents.
            xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
            xmlReturn.append("<RetConsSituacao>");
            xmlReturn.append("<VersionWS>").append(versionService).append("</VersionWS>");
            xmlReturn.append("<UF>").append("").append("</UF>");
            xmlReturn.append("<NomeUF>").append("TODOS").append("</NomeUF>");
            xmlReturn.append("<cStat>").append("999").append("</cStat>");
            xmlReturn.append("<xRetorno>").append("ERRO - Erro na leitura do arquivo de Retorno da Receita.").append("</xRetorno>");
            xmlReturn.append("</RetConsSituacao>");
            xmlReturn.append("</retConsSit>");
            //Grava o arquivo de RETORNO
            File returnConsulta = new File(CaminhoSalvaResult+"/"+pNomeArqSalva+".xml");
            if(returnConsulta.exists() && returnConsulta.isFile()){
                returnConsulta.delete();
            }
            FileWriter writer = new FileWriter(returnConsulta);
            PrintWriter saida = new PrintWriter(writer);
            saida.print(xmlReturn);
            saida.close();
            writer.close();
            // Callers read first and second from the result directly, so a null here surfaces as
            // an exception inside their own catch.
            return null;
        }
        return new Pair<>(cMotivo, pStatus);
    }

    /**
     * Same as readXmlFromStringStatusPair except that it looks for the CT-e reply element
     * retConsStatServCte; the Pair again holds the reason first and the code second.
     */
    static public Pair<String, Integer> readXmlFromStringStatusPairCte(String contRetorno) throws ParserConfigurationException, SAXException, IOException {
        Integer pStatus = null;
        String cMotivo = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try {
            Document strXML = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8")));

            // Only this element name differs from the NF-e parser; the same prefix rule for
            // qualified names applies.
            NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServCte");
            for (int temp = 0; temp < nlConsulta.getLength(); temp++) {
                Node nNode = nlConsulta.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    // Same numeric handling as the NF-e parser: cStat 0107 becomes 107, and a
                    // missing or non-numeric value takes the error path.
                    pStatus = (int) Long.parseLong(getTagValue("cStat", eElement));
                    cMotivo = getTagValue("xMotivo", eElement);
                }
            }
        } catch (Exception e) {
            xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
            xmlReturn.append("<RetConsSituacao>");
            xmlReturn.append("<VersionWS>").append(versionService).append("</VersionWS>");
            xmlReturn.append("<UF>").append("").append("</UF>");
            xmlReturn.append("<NomeUF>").append("TODOS").append("</NomeUF>");
            xmlReturn.append("<cStat>").append("999").append("</cStat>");
            xmlReturn.append("<xRetorno>").append("ERRO - Erro na leitura do arquivo de Retorno da Receita.").append("</xRetorno>");
            xmlReturn.append("</RetConsSituacao>");
            xmlReturn.append("</retConsSit>");
            //Grava o arquivo de RETORNO
            File returnConsulta = new File(CaminhoSalvaResult+"/"+pNomeArqSalva+".xml");
            if(returnConsulta.exists() && returnConsulta.isFile()){
                returnConsulta.delete();
            }
            FileWriter writer = new FileWriter(returnConsulta);
            PrintWriter saida = new PrintWriter(writer);
            saida.print(xmlReturn);
            saida.close();
            writer.close();
            // null on failure, which consultaStatusCTe reaches through its inner catch once it
            // reads the Pair's fields.
            return null;
        }
        return new Pair<>(cMotivo, pStatus);
    }
}
