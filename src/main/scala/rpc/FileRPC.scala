/*
 * Uploads and deletes CMS documents through blocking broker RPC calls, each waiting up to two
 * minutes for an RPCResult.
 */
package rpc

import domain.RPCResult
import play.api.libs.json.Json
import fr.aquasys.daeau.cms.domain.{CmsDocument, CmsDocumentOutput}
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.FileRouting

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps

class FileRPC extends Producer {

  def create(cmsDocumentInput: CmsDocument): RPCResult = {
    Await.result(sendRPC[RPCResult](FileRouting.FILE_UPLOAD, Json.toJson(cmsDocumentInput).toString), 2 minutes)
  }

  def delete(cmsDocumentInput: CmsDocumentOutput): RPCResult = {
    // Only the document name is sent, with the file type fixed to "cms"; other output fields are
    // not forwarded.
    Await.result(sendRPC[RPCResult](FileRouting.FILE_DELETE, Json.obj("name" -> cmsDocumentInput.name, "fileType" -> "cms").toString()), 2 minutes)
  }
}
