package velvitro.reader_kotlin.ui.reader

import kotlinx.coroutines.flow.FlowCollector

/**
 * Colector que ignora los valores emitidos; sirve para recolectar un flujo
 * cuyos resultados no se usan.
 */
object NoOpCollector : FlowCollector<Unit> {
    /**
     * Collecting with this object still runs the upstream flow to completion.
     */
    override suspend fun emit(value: Unit) {
        // No hace nada.
    }
}
