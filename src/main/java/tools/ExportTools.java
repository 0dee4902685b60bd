package tools;

/** The later version's export helpers: the export screen keeps one and calls none of them. */
public class ExportTools {
}
