/*
 * Sends a model-PDF export request over the message broker and blocks until the reply gives the
 * generated file's target path.
 */
package rpc

import domain.newsletters.{CmsModelTargetPath, GenerateModelPdf}
import play.api.libs.json.Json
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.ExportRouting

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps

class ExportRPC extends Producer {

  def generateNewsletterPdf(generateModelPdf: GenerateModelPdf): CmsModelTargetPath = {
    // Blocks the caller up to two minutes; a timeout throws instead of returning.
    Await.result(sendRPC[CmsModelTargetPath](ExportRouting.EXPORT_MODEL_PDF, Json.toJson(generateModelPdf).toString), 2 minutes)
  }

}
