// Stand-in for the maker's library: the queues of the export and file services.
package fr.aquasys.rabbitmq.api.constant

object ExportRouting {
  val EXPORT_MODEL_PDF = "export.modelPdf"
}

object FileRouting {
  val FILE_UPLOAD = "file.upload"
  val FILE_DELETE = "file.delete"
}
