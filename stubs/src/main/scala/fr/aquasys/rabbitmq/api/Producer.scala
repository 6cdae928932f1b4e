// Stand-in for the maker's library: RPC over RabbitMQ. The message is published on the default
// exchange to the queue named by the routing key, and the reply is read as T. The broker is at
// RABBITMQ_HOST (default localhost), RABBITMQ_PORT (default 5672).
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.{Connection, ConnectionFactory, RpcClient, RpcClientParams}
import play.api.libs.json.{Json, Reads}

import scala.concurrent.{ExecutionContext, Future}

class Producer {
  def sendRPC[T](routingKey: String, message: String)(implicit reads: Reads[T]): Future[T] = Future {
    val channel = Producer.connection.createChannel()
    try {
      val client = new RpcClient(new RpcClientParams().channel(channel).exchange("").routingKey(routingKey).timeout(120000))
      Json.parse(client.stringCall(message)).as[T]
    } finally channel.close()
  }(ExecutionContext.global)
}

object Producer {
  lazy val connection: Connection = {
    val factory = new ConnectionFactory()
    factory.setHost(sys.env.getOrElse("RABBITMQ_HOST", "localhost"))
    factory.setPort(sys.env.getOrElse("RABBITMQ_PORT", "5672").toInt)
    factory.newConnection()
  }
}
