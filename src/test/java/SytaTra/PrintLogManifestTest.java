/*
 * Checks that PrintLogManifest writes NFDestinadas.log in call order: IniciaLOG's header, the
 * static GeraLog line, then FinalizaLOG's text and closing banner.
 */
package SytaTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintLogManifestTest {

    @Test
    void gravaLogEmOrdem(@TempDir Path pasta) throws Exception {
        PrintLogManifest log = new PrintLogManifest();
        log.IniciaLOG(pasta.toString());
        // Static call, yet it lands in the file opened by log.
        PrintLogManifest.GeraLog("consultando SP");
        log.FinalizaLOG("parte final");

        List<String> linhas = Files.readAllLines(pasta.resolve("NFDestinadas.log"));
        // Five lines in total. Line index 1 is not checked.
        assertEquals(5, linhas.size());
        assertTrue(linhas.get(0).endsWith("Iniciando Processamento - Distribuição de DF-e de Interesse - V.016 ************"));
        assertTrue(linhas.get(2).endsWith(" consultando SP"));
        assertTrue(linhas.get(3).endsWith(" parte final"));
        assertTrue(linhas.get(4).endsWith("*************** Fim Processamento ***************"));
    }
}
