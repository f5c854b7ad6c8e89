package in.dorsanex.effortplus;

/**
 * Prints a form on a Maesteros Bluetooth printer (printer model "Maesteros"): the caller lays the
 * printout out for its narrower columns and sends the bytes as "content", which are printed as
 * EvolutePrintActivity prints them.
 */
public class MaesterosPrintActivity extends EvolutePrintActivity {
}
