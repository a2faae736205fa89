/*
 * Writes a timestamped processing log to NFDestinadas.log through one static PrintWriter shared by
 * every instance and by the static GeraLog. Calls must run in order: IniciaLOG opens the writer
 * and prints the start banner, GeraLog adds lines, and FinalizaLOG prints the end banner and
 * closes it; until IniciaLOG runs, the field is null.
 */
package SytaTra;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class PrintLogManifest {

    /**
     * Created without auto-flush, so written lines stay buffered until FinalizaLOG closes it.
     */
    private static PrintWriter arquivoLog;

    public void IniciaLOG(String PastaDestino) throws IOException {

        // Append mode keeps entries from earlier runs in the same folder.
        arquivoLog = new PrintWriter(new FileWriter(PastaDestino + "/" + "NFDestinadas.log", true));

        Date dataProcessamento = GregorianCalendar.getInstance().getTime();
        SimpleDateFormat dataProcessamentoIni = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");

        arquivoLog.println(dataProcessamentoIni.format(dataProcessamento)
                + " ************ Iniciando Processamento - Distribuição de DF-e de Interesse - V.016 ************");

        arquivoLog.println(dataProcessamentoIni.format(dataProcessamento));
    }

    public void FinalizaLOG(String cParte) throws IOException {

        Date dataProcessamento = GregorianCalendar.getInstance().getTime();
        SimpleDateFormat dataProcessamentoIni = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");

        arquivoLog.println(dataProcessamentoIni.format(dataProcessamento) + " " + cParte);
        arquivoLog.println(dataProcessamentoIni.format(dataProcessamento) + " *************** Fim Processamento ***************");
        
        arquivoLog.close();
    }

    public static String GeraLog(String mensagem)  throws IOException {

        Date dataProcessamento = GregorianCalendar.getInstance().getTime();
        SimpleDateFormat dataProcessamentoIni = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");

        arquivoLog.println(dataProcessamentoIni.format(dataProcessamento) + " " + mensagem);
        // Every call returns null, and the message goes only to the file.
        return null;
    }

}
